package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;

import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.AppVersionInfo;
import com.solrodex.sgp.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgpUtility {
	static private final String TAG = SgpUtility.class.getSimpleName();
	
	static { System.loadLibrary("SgpUtility"); }
	
	static private SgpApplication mApp = null;

	static public void setSgpApplication(SgpApplication app) {
		mApp = app;
	}

	public static native String nativeTest(Context context);
	public static native String nativeGetUserAgent(Context context);
	private static native String nativeReadFile(final Context context,final String file_name,final boolean use_external, final int svno);
	private static native int nativeWriteFile(final Context context, final String file_name, final boolean use_external, final int svno, final String buf);
	private static native int nativeCheckNT(final Context context);
	
    /**
     * Appends " Build:<versionCode>" to the native user agent; for example, version code 42 gives
     * "<native> Build:42".
     */
    static public String getUserAgent(final Context context){
    	String user_agent = nativeGetUserAgent(context);
    
    	AppVersionInfo appVersion = AppVersionInfo.getInstance(context);
    	int buildCode = appVersion.getVersionCode();
    
    	return user_agent + String.format(Locale.US, " Build:%d", buildCode);
    }
    
    /**
     * The star quantifier accepts the empty string, so "" passes; "ab12" passes and "ab-12" fails.
     * The pattern is compiled on every call.
     */
    static private boolean checkPattern(final String str){
    	final String regex = "^[0-9a-zA-Z]*$";
    
    	Pattern p = Pattern.compile(regex);
    	Matcher m = p.matcher(str);
    	return m.matches();
    }
    
	static String getTermId(final Context context) throws Exception {
        String termId = null;
        try
        {
        	String house = loadData(context, null, false);
        	Logger.info(TAG, "getTermId アプリ領域から取得");

            if ( house != null && house.length() > 0 ) {
            	
                String[] aryHouse = house.split("\n");
                if ( aryHouse.length > 0 ) {
                    termId = aryHouse[0];
                    if ( termId.trim().length() == 0 ) {
                        termId = null;
                    }
                    if ( termId != null && !checkPattern(termId) ) {
                    	// 半角英数字ではない
                    	termId = null;
                    }
                }
            }
        }
        catch(Exception e){
            throw e;
        }
        return termId;
    }
    
    static void setTermId(final Context context, final String termId_ ) throws Exception {
        try
        {
            // 引数のチェック
            String termId = termId_;
            if ( termId == null || termId.trim().length() == 0 ) {
                throw new IllegalArgumentException("termId is null");
            }
            else if ( !checkPattern(termId) ) {
            	// 半角英数字ではない
                throw new IllegalArgumentException("termId is error");
            }
            
        	String house = loadData(context, null, false);
        	Logger.warning(TAG, "setTermId アプリ領域から取得");
        	
            String[] aryHouse = null;
            if ( house != null && house.length() > 0 ) {
            	
                // String.split drops trailing empty strings, so a record made only of newlines
                // (e.g. "\n") gives no elements; the else branch then stores just the term id.
                aryHouse = house.split("\n");
                if ( aryHouse.length > 0 ) {
                    aryHouse[0] = termId;
                }
                else {
                    String[] aryTmp = { termId };
                    aryHouse = aryTmp;
                }
            }
            else {
                String[] aryTmp = { termId };
                aryHouse = aryTmp;
            }
        	// A "\n" follows every line, so the saved record always ends with a newline.
        	StringBuffer sb = new StringBuffer();
        	for ( String storedLine : aryHouse ) {
        		sb.append(storedLine);
        		sb.append("\n");
        	}

        	saveData(context, null, false, sb.toString());
        	Logger.warning(TAG, "TermId更新");
        }
        catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Returns this package's value split on tabs, or {value, null, null} when it has no tab.
     * Example: "pkg=A1\tg\t" gives {"A1", "g"}, because split drops trailing empty strings, so
     * callers must allow fewer than three elements.
     */
    static public String[] getAuthCode(final Context context) throws Exception {
        try {
            // Only lines starting exactly with the package name plus "=" match, and skip_count
            // strips that prefix from the value.
            String key = context.getPackageName() + "=";
            final int skip_count = key.length();

            String house = loadData(context, null, false);
        	String line = null;
            String termIdLine = null;
            String[] aryLine = null;
            int keyLineIndex = 0;
            if ( house != null && house.length() > 0 ) {
            	
                aryLine = house.split("\n");
                if ( aryLine.length > 0 ) {
                    for ( int i = 0; i < aryLine.length; ++i ) {
                        try {
                            if ( aryLine[i].indexOf(key) == 0 ) {
                                line = aryLine[i].substring(skip_count);
                                if ( line.trim().length() == 0 ) {
                                    line = null;
                                }
                                // keyLineIndex records the index of the matched line. 0 means either no
                                // match or a match at line 0, and both cases append a new line
                                // when saving.
                                keyLineIndex = i;
                                break;
                            }
                        }
                        catch(Exception e){
                            Logger.logErrorWithStack(TAG, aryLine[i]);
                            Logger.logErrorWithStack(TAG, key);
                            Logger.logErrorWithStack(TAG, e.getMessage());
                            throw (e);
                        }
                    }
                }
            }
            boolean needsRewrite = false;
            if ( aryLine != null && aryLine.length > 0 ) {
                if ( checkPattern(aryLine[0])) {
                    termIdLine = aryLine[0];
                }
                else {
                    needsRewrite = true;
                }
            }
            if ( termIdLine == null ) {
                termIdLine = "";
            }
            // A missing record becomes a one-line array holding "", and since needsRewrite stays
            // false nothing is written back.
            if ( aryLine == null || aryLine.length == 0 ) {
                String[] aryTmp = { termIdLine };
                aryLine = aryTmp;
            }
            else {
                aryLine[0] = termIdLine;
            }
            String[] authFields = null;
            // When no package line was found, or its value was blank, the result is {"", null, null}.
            if ( line == null ) {
                line = "";
            }
            // The value is split only when it contains a tab; a value without tabs is treated as
            // the auth code alone.
            try {
                if ( line.indexOf('\t') >= 0 ) {
                    authFields = line.split("\t");
                }
                else {
                    String[] aryTmp = { line, null, null };
                    authFields = aryTmp;
                }
            }
            catch(Exception e){
                Logger.logErrorWithStack(TAG, line);
                Logger.logErrorWithStack(TAG, e.getMessage());
                throw (e);
            }
            if ( needsRewrite ) {
                StringBuffer sb = new StringBuffer();
                for ( String storedLine : aryLine ) {
                    sb.append(storedLine);
                    sb.append("\n");
                }
                if ( keyLineIndex == 0 ) {
                    // append this package's line
                    sb.append(key);
                    sb.append(line);
                    sb.append("\n");
                }
                saveData(context, null, false, sb.toString());
            }
            return authFields;
        }
        catch(Exception e){
            Logger.logErrorWithStack(TAG, e.getMessage());
            throw (e);
        }
    }


    /**
     * Stores the auth code with empty Google and Facebook ids.
     */
    static void setAuthCode(final Context context, final String authCode_) throws Exception {
        setAuthCode(context, authCode_, null, null);
    }


    /**
     * Validates authCode the same way setTermId validates the term id, maps null ids to "", and
     * writes the fields after this package's key. A non-zero saveData code, including -1 for a
     * read-back mismatch, is thrown as an Exception.
     */
    static void setAuthCode(final Context context, final String authCode_, final String googleId_, final String facebookId_) throws Exception {
        Logger.warning(TAG, "setAuthCode");
        try
        {
            // 引数のチェック
            String authCode = authCode_;
            if ( authCode == null || authCode.trim().length() == 0 ) {
                throw new IllegalArgumentException("authCode is null");
            }
            else if ( !checkPattern(authCode)) {
            	// 半角英数字ではない
                throw new IllegalArgumentException("authCode is error");
            }

            String googleId = googleId_;
            if ( googleId == null ) {
                googleId = "";
            }
            String facebookId = facebookId_;
            if ( facebookId == null ) {
                facebookId = "";
            }

            // Example: authCode "A1", googleId null and facebookId "f9" give "A1\t\tf9".
            String line = String.format("%s\t%s\t%s", authCode, googleId, facebookId);
            Logger.debug(TAG, "setAuthCode strLine");
            final String key = context.getPackageName() + "=";
        	String house = loadData(context, null, false);
            String[] aryHouse = null;
            int keyLineIndex = 0;
            if ( house != null && house.length() > 0 ) {
            	
                aryHouse = house.split("\n");
                if ( aryHouse.length > 0 ) {
                    for ( int i = 0; i < aryHouse.length; ++i ) {
                        if ( aryHouse[i].indexOf(key) == 0 ) {
                            aryHouse[i] = key + line;
                            keyLineIndex = i;
                            break;
                        }
                    }
                }
            }
            // Checked after the search, so an empty record throws, while a record with lines but
            // no matching key proceeds and gets the key line appended.
            if ( aryHouse == null || aryHouse.length == 0 ) {
                throw new Exception("termId not found");
            }

        	StringBuffer sb = new StringBuffer();
        	for ( String storedLine : aryHouse ) {
        		sb.append(storedLine);
        		sb.append("\n");
        	}
            // keyLineIndex stays 0 when no line matched. A key found at line 0 also leaves keyLineIndex at 0,
            // which appends a second copy of the key line.
            if ( keyLineIndex == 0 ) {
                // append this package's line
            	sb.append(key);
            	sb.append(line);
            	sb.append("\n");
            }
    	    int code = saveData(context, null, false, sb.toString());
    	    if ( code != 0 ) {
    	        throw new Exception("saveData error " + code);
    	    }
        }
        catch(Exception e){
            throw e;
        }
        // Set only after saveData stores the record and reads it back unchanged.
        authCodeSaved.set(true);
	}

    private static native int nativeDeleteFile(final Context context,final String file_name,final boolean use_external,final int svno);
    /**
     * Writes data natively and, when the write returns 0, reads it back with the same svno,
     * returning -1 if the text differs. Other non-zero codes pass through from the native write.
     * All three file methods are static synchronized on this class, so their calls never overlap.
     */
    public static synchronized int saveData(final Context context,final String file_name,final boolean use_external,final String data) throws Exception{
		checkStorage(context, use_external);
    	SgpResource res = new SgpResource(context);
		int svno = res.getSvno();
		int code = nativeWriteFile(context, file_name, use_external, svno, data);
		if (code == 0) {
			String store = nativeReadFile(context, file_name, use_external, svno);
			if (data.compareTo(store) != 0) {
				code = -1;
			}
		}
		return code;
	}
	
    /**
     * Starts false, and setAuthCode sets it true after a save succeeds.
     */
    private static AtomicBoolean authCodeSaved = new AtomicBoolean();

    /**
     * Returns the native read result for the svno from SgpResource, the same svno that saveData
     * and deleteDataFile use.
     */
    public static synchronized String loadData(final Context context,final String file_name,final boolean use_external) throws Exception{
    	checkStorage(context, use_external);
    	SgpResource res = new SgpResource(context);
    	int svno = res.getSvno();
		return nativeReadFile(context, file_name, use_external, svno);
    }

    public static synchronized int deleteDataFile(final Context context,final String file_name,final boolean use_external) throws Exception{
    	checkStorage(context, use_external);
    	SgpResource res = new SgpResource(context);
    	int svno = res.getSvno();
		return nativeDeleteFile(context, file_name, use_external, svno);
    }

    /**
     * Any non-zero native result counts as true.
     */
    static public boolean checkRemodeling(final Context context){
    	int ret = SgpUtility.nativeCheckNT(context);
    	return (ret != 0) ? true : false;
    }

    /**
     * Runs the external check first, letting its exception propagate, then returns the result of
     * the internal check.
     */
    public static boolean checkStorage(final Context context) throws Exception {
    	checkStorage(context, true);
    	return checkStorage(context, false);
    }

    /**
     * External storage must be mounted read-write even when use_external is false; read-only or
     * any other state throws IOException. A null context returns false after the state check
     * instead of throwing.
     */
    private static boolean checkStorage(final Context context,final boolean use_external) throws Exception {
    	try{
            String state;
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
            	
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            	throw new IOException("can not use ExternalStorage");
            } else {
            	throw new IOException("can not use ExternalStorage");
            }
            if(context != null){
            	if(use_external){
                	if(Environment.getExternalStorageDirectory() == null){
                    	throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
                	}
            	}else{
                	File dir = context.getFilesDir();
                	if(dir == null){
                    	throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
                	}
            	}
            }else{
            	return false;
            }
        } 
    	catch(Exception e){
            Logger.error(TAG, "checkStorage Exception");
    		throw e;
    	}
		
    	return true;
    }
}
