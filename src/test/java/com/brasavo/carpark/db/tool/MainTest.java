package com.brasavo.carpark.db.tool;

import static com.brasavo.carpark.db.tool.MacOptionDialogTest.awaitDialog;
import static com.brasavo.carpark.db.tool.MacOptionDialogTest.awaitResult;
import static com.brasavo.carpark.db.tool.MacOptionDialogTest.click;
import static com.brasavo.carpark.db.tool.MacOptionDialogTest.disposeDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the tool against the database that the shipped local/conf/db.conf names (README), and clears its two
 * tables. The install home is target/, laid out by the build. Needs a display (Xvfb under CI).
 */
class MainTest {
	private static Path conf;
	private static String shippedConf;
	private static Connection db;

	@BeforeAll
	static void connect() throws Exception {
		conf = new File(Main.findHomeDir(), "local/conf/db.conf").toPath();
		shippedConf = Files.readString(conf);
		Properties p = Main.getDBConfigProperties();
		// The driver is not on the test class path. This connection loads it on its own, so Main
		// can only reach the database through the driver jar that it loads itself.
		URL jar = new File(Main.findHomeDir(), "bin/lib/postgresql-42.2.5.jar").toURI().toURL();
		Driver driver = (Driver) new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader())
				.loadClass("org.postgresql.Driver").getDeclaredConstructor().newInstance();
		Properties login = new Properties();
		login.setProperty("user", p.getProperty("user"));
		login.setProperty("password", p.getProperty("pwd"));
		db = driver.connect("jdbc:postgresql://" + p.getProperty("host") + ":" + p.getProperty("port") + "/"
				+ p.getProperty("dbname"), login);
	}

	@BeforeEach
	void serverWithOneUser() throws Exception {
		sql("DELETE FROM ck_carpark_local_config");
		sql("DELETE FROM ck_carpark_user_sync");
		sql("INSERT INTO ck_carpark_local_config (id, host_use) VALUES (?, ?)", 1, 0);
		sql("INSERT INTO ck_carpark_user_sync (user_code, password) VALUES (?, ?)", "admin", "old");
	}

	@AfterEach
	void restore() throws Exception {
		Files.writeString(conf, shippedConf);
		disposeDialogs();
	}

	@Test
	void resetsThePasswordAfterConfirmation() throws Exception {
		Thread tool = new Thread(() -> {
			try {
				Main.main(new String[] { "kipahu8grgevsheytypewod", "admin", "secret123" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Closing the result would end the JVM, so the tool stays waiting for that, in the background.
		tool.setDaemon(true);
		tool.start();
		MacOptionDialog confirm = awaitDialog();
		assertEquals("重置密码", confirm.titleLabel.getText());
		assertEquals("您确定要重置 admin 的密码为 :\nsecret123吗？", confirm.getConsole().getText());
		click(confirm, "确定");
		assertTrue(awaitResult(awaitDialog()).startsWith("操作成功！已成功将 admin 的密码重置为: secret123"));
		assertEquals("5d7845ac6ee7cfffafc5fe5f35cf666d", password("admin"));
	}

	@Test
	void missingDriverJarFailsAndCloseEndsTheRun() throws Exception {
		File jar = new File(Main.findHomeDir(), "bin/lib/postgresql-42.2.5.jar");
		File aside = new File(jar.getPath() + ".aside");
		assertTrue(jar.renameTo(aside));
		Main.dbDriverLoaded = false;
		try {
			CountDownLatch closed = new CountDownLatch(1);
			MacOptionDialog dialog = start(closed, "admin", "x");
			assertEquals("操作失败！缺少文件！", awaitResult(dialog));
			click(dialog, "关闭");
			assertEquals(0, closed.getCount());
		} finally {
			aside.renameTo(jar);
		}
	}

	@Test
	void missingOrUnreadableConfigAsksToInitialise() throws Exception {
		Files.delete(conf);
		assertEquals("操作失败！\n请确定系统已正确初始化！", reset("admin", "x"));
		// z is true by default, and a value that is no cipher text can't be read
		Files.writeString(conf, "h=localhost\n");
		assertEquals("操作失败！\n请确定系统已正确初始化！", reset("admin", "x"));
	}

	@Test
	void databaseFailures() throws Exception {
		Files.writeString(conf, shippedConf.replace("t=5432", "t=1"));
		assertEquals("操作失败！\n无法连接数据库！", reset("admin", "x"));
		// a database without the tables
		Files.writeString(conf, shippedConf.replace("d=carpark", "d=postgres"));
		assertEquals("操作失败！\n请确定系统已经成功初始化！", reset("admin", "x"));
	}

	@Test
	void refusesUninitialisedOrClientHostAndUnknownUser() throws Exception {
		sql("UPDATE ck_carpark_local_config SET host_use=NULL");
		assertEquals("操作失败！\n系统软件未初始化！\n请先初始化系统！", reset("admin", "x"));
		sql("UPDATE ck_carpark_local_config SET host_use=?", 1);
		assertEquals("操作失败！非法操作！\n只能在服务器中重置密码！", reset("admin", "x"));
		assertEquals("old", password("admin"));
		sql("UPDATE ck_carpark_local_config SET host_use=?", 0);
		assertEquals("操作失败！用户nobody不存在！\n请确定系统已经成功初始化！", reset("nobody", "x"));
	}

	@Test
	void readsEncryptedConfig() throws Exception {
		Properties plain = Main.getDBConfigProperties();
		// Main's key is a serialized AES SecretKeySpec whose 16 key bytes are placeholders (zeros).
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
		StringBuilder encrypted = new StringBuilder("z=true\nl=\n");
		String[][] keys = { { "h", "host" }, { "t", "port" }, { "u", "user" }, { "p", "pwd" }, { "d", "dbname" } };
		for (String[] key : keys) {
			byte[] value = plain.getProperty(key[1]).getBytes(StandardCharsets.UTF_8);
			encrypted.append(key[0]).append('=').append(HexFormat.of().formatHex(aes.doFinal(value))).append('\n');
		}
		Files.writeString(conf, encrypted);
		assertEquals(plain, Main.getDBConfigProperties());
	}

	private static MacOptionDialog start(CountDownLatch closed, String user, String pwd) throws Exception {
		SwingUtilities.invokeAndWait(() -> Main.doResetPwd(closed, user, pwd));
		return awaitDialog();
	}

	/** Runs a reset as the confirm dialog's OK does, and gives the dialog's last text. */
	private static String reset(String user, String pwd) throws Exception {
		MacOptionDialog dialog = start(new CountDownLatch(1), user, pwd);
		String text = awaitResult(dialog);
		disposeDialogs();
		return text;
	}

	private static void sql(String sql, Object... values) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}

	private static String password(String user) throws Exception {
		try (PreparedStatement st = db.prepareStatement("SELECT password FROM ck_carpark_user_sync WHERE user_code=?")) {
			st.setString(1, user);
			ResultSet res = st.executeQuery();
			res.next();
			return res.getString(1);
		}
	}
}
