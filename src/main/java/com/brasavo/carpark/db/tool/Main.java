/*
 * Command-line helper that resets a user's stored password in the car park PostgreSQL database
 * after a Swing confirmation. main checks three arguments, shows a confirm dialog, then blocks on
 * a one-count latch. doResetPwd shows a progress dialog and does the work on a background thread:
 * it loads the driver jar, reads and decrypts the local database config, checks the host_use
 * setting, and writes the hashed password. findHomeDir supplies the install root for the jar and
 * config lookups, and setProcessMsg sends each status text to the dialog on the Swing event
 * thread.
 */
package com.brasavo.carpark.db.tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Key;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

public class Main {
	/**
	 * Install root computed once by findHomeDir and reused for the driver jar and config file
	 * lookups.
	 */
	private static File startupDir;
	/**
	 * Once true, doResetPwd skips appending the driver jar to the class path again.
	 */
	static boolean dbDriverLoaded;

	public static void main(String[] args) throws Exception {
		// Any mismatch ends main silently with no dialog: there must be exactly three arguments,
		// the first equal to a fixed token, then a non-empty user code and new password.
		if(args==null || args.length!=3) return;
		if(!"kipahu8grgevsheytypewod".equals(args[0])) return;
		final String user=args[1];
		if(user==null || user.length()==0) return;
		final String pwd=args[2];
		if(pwd==null || pwd.length()==0) return;
		
		// Released either by the cancel action or by the progress dialog's close action; main
		// waits on it so the process lives while the dialogs are in use.
		final CountDownLatch waitL=new CountDownLatch(1);
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The first action only releases the latch, so choosing it exits at once; the
				// second starts doResetPwd, which keeps the latch held until its own dialog is
				// closed.
				MacOptionDialog.showConfirmDialog(null, "重置密码", new StringBuilder("您确定要重置 ").append(user).append(" 的密码为 :\n").append(pwd).append("吗？").toString(), new Runnable() {
					@Override
					public void run() {
						waitL.countDown();
					}
				}, "取消", new Runnable() {
					@Override
					public void run() {
						doResetPwd(waitL, user, pwd);
					}
				}, "确定",true);
			}
		});
		
		waitL.await();
		// Explicit exit ends the process even though the Swing event thread would otherwise keep
		// the JVM running.
		System.exit(0);
	}
	
	static void doResetPwd(final CountDownLatch waitL, final String user,final String pwd) {
		// Closing this dialog is what releases main's latch, so its close button stays disabled
		// until the worker's finally block re-enables it.
		final MacOptionDialog dialog=MacOptionDialog.showAlertDialog(null, "重置密码", "正在处理，请稍后...", new Runnable() {
			@Override
			public void run() {
				waitL.countDown();
			}
		}, "关闭", false);
		dialog.getCloseButton().setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each failure path sets a message and returns, and the outer finally re-enables
				// closing in every case.
				try {
					//加载数据库驱动
					if(!dbDriverLoaded) {
						setProcessMsg(dialog,"正在装载必要文件...");
						// Resolved against the install root, e.g. root /opt/park gives
						// /opt/park/bin/lib/postgresql-42.2.5.jar.
						File postgresJar=new File(findHomeDir(),"bin/lib/postgresql-42.2.5.jar");
						if(!postgresJar.exists() || !postgresJar.isFile()) {
							setProcessMsg(dialog,"操作失败！缺少文件！");
							return;
						}
						Collection<URL> jarURL=new ArrayList<URL>();
						jarURL.add(postgresJar.toURI().toURL());
						loadJarOrClass(jarURL);
						dbDriverLoaded=true;
					}
					
					setProcessMsg(dialog,"正在加载配置...");
					
					// Null covers a missing file and any read or decrypt failure; both are
					// reported as an uninitialised system.
					Properties dbConfig=getDBConfigProperties();
					if(dbConfig==null || dbConfig.isEmpty()) {
						setProcessMsg(dialog,"操作失败！\n请确定系统已正确初始化！");
						return;
					}
					setProcessMsg(dialog,"正在获取数据库连接...");
					Connection conn=getConnection(dbConfig);
					if(conn==null){
						setProcessMsg(dialog,"操作失败！\n无法连接数据库！");
						return;
					}
					try {
						setProcessMsg(dialog,"正在校验配置...");
						// Stays null if no row has id 1 or its host_use is SQL NULL; getInt
						// returns 0 for NULL, hence the wasNull check.
						Integer hostUse=null;
						try {
							String sql="SELECT host_use FROM ck_carpark_local_config WHERE id=1";
							Statement st=conn.createStatement();
							ResultSet res=st.executeQuery(sql);
							while(res.next()) {
								int value=res.getInt("host_use");
								if(!res.wasNull()) hostUse=value;
							}
							res.close();
							st.close();
						}catch (Exception ex) {
							setProcessMsg(dialog,"操作失败！\n请确定系统已经成功初始化！");
							return;
						}
						if(hostUse==null) {
							setProcessMsg(dialog,"操作失败！\n系统软件未初始化！\n请先初始化系统！");
							return;
						}
						// A value of 1 refuses the reset; any other non-null value, including 0,
						// lets it proceed.
						if(hostUse.intValue()==1) {
							setProcessMsg(dialog,"操作失败！非法操作！\n只能在服务器中重置密码！");
							return;
						}
						
						setProcessMsg(dialog,"正在执行操作...");
						
						try {
							String password=CryptoUtil.MD5Encode(pwd).toLowerCase();
							String sql="UPDATE ck_carpark_user_sync SET password=? WHERE user_code=? ";
							PreparedStatement pst= conn.prepareStatement(sql);
							pst.setString(1, password);
							pst.setString(2, user);
							// Rows whose user_code matched; zero means no such user, and several
							// matches all receive the same hash.
							int count=pst.executeUpdate();
							pst.close();
							if(count>0) {
								setProcessMsg(dialog,new StringBuilder("操作成功！已成功将 ").append(user).append(" 的密码重置为: ").append(pwd).append("\n 请记得登录系统修改密码！并删除重置密码工具exe").toString());
								return;
							}else {
								setProcessMsg(dialog,new StringBuilder("操作失败！用户").append(user).append("不存在！\n请确定系统已经成功初始化！").toString());
								return;
							}
						}catch (Exception ex) {
							setProcessMsg(dialog,"操作失败！\n请确定系统已经成功初始化！");
							return;
						}
					} finally {
						// Runs on every path after the connection opened, including the early
						// returns above.
						conn.close();
					}
				} catch (Exception ex) {
					// Catches failures not handled inside, such as the driver jar failing to load
					// or the connection failing to close.
					setProcessMsg(dialog,"操作失败");
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							dialog.getCloseButton().setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Returns null instead of throwing when a setting is missing or connecting fails, so the
	 * caller shows a single cannot-connect message.
	 */
	static Connection getConnection(Properties dbConfig) {
		try {
			if(dbConfig==null) return null;
			String host=dbConfig.getProperty("host");
			if(host==null || host.length()==0) return null;
			String port=dbConfig.getProperty("port");
			if(port==null || port.length()==0) return null;
			String dbname=dbConfig.getProperty("dbname");
			if(dbname==null || dbname.length()==0) return null;
			String user=dbConfig.getProperty("user");
			if(user==null || user.length()==0) return null;
			String pwd=dbConfig.getProperty("pwd");
			// The password may be empty but not absent, unlike the four settings above.
			if(pwd==null) return null;
			
			String driver="org.postgresql.Driver";
			String url = new StringBuilder().append("jdbc:postgresql://").append(host).append(":").append(port).append("/").append(dbname).toString();
			Class.forName(driver);
			return DriverManager.getConnection(url, user, pwd);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Maps the file's short keys h, t, u, p, d and l to host, port, user, pwd, dbname and locbd,
	 * the names getConnection reads.
	 */
	static Properties getDBConfigProperties() {
		try {
			File dbconfigFile=new File(findHomeDir(),"local/conf/db.conf");
			if(!dbconfigFile.exists() || !dbconfigFile.isFile()) return null;
			FileInputStream in = new FileInputStream(dbconfigFile);
			Properties p = new Properties();
			try {
				p.load(in);
			} finally {
				in.close();
			}
			// Decryption stays on unless z is present and not "true" ignoring case; z=false or z=1
			// turns it off, a missing z keeps it on.
			boolean encrypt = Boolean.parseBoolean(p.getProperty("z", "true").trim());
			String host = p.getProperty("h", "").trim();
			String port = p.getProperty("t", "").trim();
			String user = p.getProperty("u", "").trim();
			String password = p.getProperty("p", "").trim();
			String dbname = p.getProperty("d", "").trim();
			String localInstallDb = p.getProperty("l", "").trim();
			if (encrypt) {
				// serialized javax.crypto.spec.SecretKeySpec (AES)
				byte[] keyBuf=new byte[141]; {
					keyBuf[0] = -84;
					keyBuf[1] = -19;
					keyBuf[3] = 5;
					keyBuf[4] = 115;
					keyBuf[5] = 114;
					keyBuf[7] = 31;
					keyBuf[8] = 106;
					keyBuf[9] = 97;
					keyBuf[10] = 118;
					keyBuf[11] = 97;
					keyBuf[12] = 120;
					keyBuf[13] = 46;
					keyBuf[14] = 99;
					keyBuf[15] = 114;
					keyBuf[16] = 121;
					keyBuf[17] = 112;
					keyBuf[18] = 116;
					keyBuf[19] = 111;
					keyBuf[20] = 46;
					keyBuf[21] = 115;
					keyBuf[22] = 112;
					keyBuf[23] = 101;
					keyBuf[24] = 99;
					keyBuf[25] = 46;
					keyBuf[26] = 83;
					keyBuf[27] = 101;
					keyBuf[28] = 99;
					keyBuf[29] = 114;
					keyBuf[30] = 101;
					keyBuf[31] = 116;
					keyBuf[32] = 75;
					keyBuf[33] = 101;
					keyBuf[34] = 121;
					keyBuf[35] = 83;
					keyBuf[36] = 112;
					keyBuf[37] = 101;
					keyBuf[38] = 99;
					keyBuf[39] = 91;
					keyBuf[40] = 71;
					keyBuf[41] = 11;
					keyBuf[42] = 102;
					keyBuf[43] = -30;
					keyBuf[44] = 48;
					keyBuf[45] = 97;
					keyBuf[46] = 77;
					keyBuf[47] = 2;
					keyBuf[49] = 2;
					keyBuf[50] = 76;
					keyBuf[52] = 9;
					keyBuf[53] = 97;
					keyBuf[54] = 108;
					keyBuf[55] = 103;
					keyBuf[56] = 111;
					keyBuf[57] = 114;
					keyBuf[58] = 105;
					keyBuf[59] = 116;
					keyBuf[60] = 104;
					keyBuf[61] = 109;
					keyBuf[62] = 116;
					keyBuf[64] = 18;
					keyBuf[65] = 76;
					keyBuf[66] = 106;
					keyBuf[67] = 97;
					keyBuf[68] = 118;
					keyBuf[69] = 97;
					keyBuf[70] = 47;
					keyBuf[71] = 108;
					keyBuf[72] = 97;
					keyBuf[73] = 110;
					keyBuf[74] = 103;
					keyBuf[75] = 47;
					keyBuf[76] = 83;
					keyBuf[77] = 116;
					keyBuf[78] = 114;
					keyBuf[79] = 105;
					keyBuf[80] = 110;
					keyBuf[81] = 103;
					keyBuf[82] = 59;
					keyBuf[83] = 91;
					keyBuf[85] = 3;
					keyBuf[86] = 107;
					keyBuf[87] = 101;
					keyBuf[88] = 121;
					keyBuf[89] = 116;
					keyBuf[91] = 2;
					keyBuf[92] = 91;
					keyBuf[93] = 66;
					keyBuf[94] = 120;
					keyBuf[95] = 112;
					keyBuf[96] = 116;
					keyBuf[98] = 3;
					keyBuf[99] = 65;
					keyBuf[100] = 69;
					keyBuf[101] = 83;
					keyBuf[102] = 117;
					keyBuf[103] = 114;
					keyBuf[105] = 2;
					keyBuf[106] = 91;
					keyBuf[107] = 66;
					keyBuf[108] = -84;
					keyBuf[109] = -13;
					keyBuf[110] = 23;
					keyBuf[111] = -8;
					keyBuf[112] = 6;
					keyBuf[113] = 8;
					keyBuf[114] = 84;
					keyBuf[115] = -32;
					keyBuf[116] = 2;
					keyBuf[119] = 120;
					keyBuf[120] = 112;
					keyBuf[124] = 16;
					// 16 key bytes: placeholder values
					keyBuf[125] = 0;
					keyBuf[126] = 0;
					keyBuf[127] = 0;
					keyBuf[128] = 0;
					keyBuf[129] = 0;
					keyBuf[130] = 0;
					keyBuf[131] = 0;
					keyBuf[132] = 0;
					keyBuf[133] = 0;
					keyBuf[134] = 0;
					keyBuf[135] = 0;
					keyBuf[136] = 0;
					keyBuf[137] = 0;
					keyBuf[138] = 0;
					keyBuf[139] = 0;
					keyBuf[140] = 0;
				}
				// The key's own algorithm name is also passed as the cipher name for every decrypt
				// call below.
				Key key = createKey(keyBuf);
				// Only non-empty values are decrypted; empty ones pass through unchanged.
				if (host.length() > 0) {
					host = CryptoUtil.decrypt(host, "UTF-8", key, key.getAlgorithm());
				}
				if (port.length() > 0) {
					port = CryptoUtil.decrypt(port, "UTF-8", key, key.getAlgorithm());
				}
				if (user.length() > 0) {
					user = CryptoUtil.decrypt(user, "UTF-8", key, key.getAlgorithm());
				}
				if (password.length() > 0) {
					password = CryptoUtil.decrypt(password, "UTF-8", key, key.getAlgorithm());
				}
				if (dbname.length() > 0) {
					dbname = CryptoUtil.decrypt(dbname, "UTF-8", key, key.getAlgorithm());
				}
				if (localInstallDb.length() > 0) {
					localInstallDb = CryptoUtil.decrypt(localInstallDb, "UTF-8", key, key.getAlgorithm());
				}
			}
			Properties returnP = new Properties();
			returnP.put("host", host);
			returnP.put("port", port);
			returnP.put("user", user);
			returnP.put("pwd", password);
			returnP.put("dbname", dbname);
			returnP.put("locbd", localInstallDb);
			return returnP;
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Calls a non-public method declared on the system class loader's own class by reflection; if
	 * that class does not declare it, getDeclaredMethod throws and doResetPwd reports a failure.
	 */
	static void loadJarOrClass(Collection<URL> urlset) throws Exception {
		Method addURLMethod = ClassLoader.getSystemClassLoader().getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);

		if (!addURLMethod.isAccessible()) {
			addURLMethod.setAccessible(true);
		}

		for (URL url : urlset) {
			// The method takes a path string, so file:/opt/park/bin/lib/x.jar is passed as
			// /opt/park/bin/lib/x.jar.
			addURLMethod.invoke(ClassLoader.getSystemClassLoader(), new File(url.toURI()).getPath());
		}
	}
	
	/**
	 * Derives the install root from where Main was loaded; returns null if the protection domain,
	 * code source or location is missing.
	 */
	static File findHomeDir() {
		if(startupDir == null){
            ProtectionDomain pd = Main.class.getProtectionDomain();
            if(pd == null)
                return null;

            CodeSource cs = pd.getCodeSource();
            if(cs == null)
                return null;

            URL url = cs.getLocation();
            if(url == null)
                return null;

            String result = url.toString();
            if(!result.endsWith(".jar")){
            	// Class directory example: file:/opt/park/app/bin/ loses its slash and /bin to
            	// give file:/opt/park/app, and the final cut gives file:/opt/park.
            	if(result.endsWith("/"))result=result.substring(0,result.length()-1);
                if(result.endsWith("/bin")){
                    result = result.substring(0, result.lastIndexOf('/'));
                }
            }else{
                // Jar example: file:/opt/park/bin/lib/tool.jar becomes file:/opt/park/bin after
                // these two cuts, then file:/opt/park after the final one.
                result = result.substring(0, result.lastIndexOf('/'));
                result = result.substring(0, result.lastIndexOf('/'));
            }
            result = result.substring(0, result.lastIndexOf('/'));
            if(result == null)
                throw new RuntimeException("Can not find the app boot path.");
            // A leading uppercase letter is lowercased before the string is parsed as a URI.
            if(Character.isUpperCase(result.charAt(0))){
                char chars[] = result.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                result = new String(chars);
            }
            try {
				// An invalid URI escapes as an unchecked exception instead of a null result.
				startupDir = new File(new URI(result));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
        }
        return startupDir;
	}
	
	/**
	 * Runs directly on the event thread, otherwise posts the update; posted updates run in order,
	 * so worker messages appear in sequence, and null shows as empty text.
	 */
	static void setProcessMsg(final MacOptionDialog dialog,final String msg) {
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.getConsole().setText(msg==null?"":msg);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.getConsole().setText(msg==null?"":msg);
				}
			});
		}
	}

	/**
	 * Deserializes the key through CryptoUtil; its checked exceptions reach
	 * getDBConfigProperties's catch, which returns null.
	 */
	private static Key createKey(byte[] keyBytes) throws ClassNotFoundException, IOException {
	    ByteArrayInputStream keyInput = new ByteArrayInputStream(keyBytes);
	    return CryptoUtil.readKeyFromInputStream(keyInput);
	}
	
}
