/*
 * Static helpers for the manufacturer matched by isXiaomi. checkFloatWindowPermission and
 * canOpenActivityInBackground query AppOpsManager through reflection using the application context
 * from StrongSwanApplication. getMiuiPermissionIntent picks a permission-editor Intent by ROM
 * version. It gets the version from getSystemProperty, which runs getprop and reads its first
 * output line, and getMiuiVersion parses that line. On reflection failure the first check returns
 * false and the second returns true.
 */
package org.strongswan.android.puresight;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.strongswan.android.logic.StrongSwanApplication;

public class XIAOMICheck
{
	
	static final String TAG = "PS_XIAOMICheck";
	
	/**
	 * Workaround for Permission precheck.  
	 * @return true if app can pop-up float windows over current interface
	 */
	static boolean checkFloatWindowPermission( )
	{
		// Before KITKAT the method returns false without checking, since AppOpsManager exists only
		// from that level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
		
	    Context context = StrongSwanApplication.getContext() ;
	    try
	    {
	        AppOpsManager appOps = (AppOpsManager) context.getSystemService( Context.APP_OPS_SERVICE );

	        Class appOpsClass = AppOpsManager.class;
	        Class[] paramTypes = new Class[3];
	        paramTypes[0] = Integer.TYPE;
	        paramTypes[1] = Integer.TYPE;
	        paramTypes[2] = String.class;
	        // getDeclaredMethod finds checkOp(int, int, String) on AppOpsManager itself. The op
	        // code 24, the calling uid and the package name are passed in that order.
	        Method method = appOpsClass.getDeclaredMethod( "checkOp", paramTypes);
	        
	        Object[] args = new Object[3];
	        args[0] = Integer.valueOf(24);
	        args[1] = Integer.valueOf( Binder.getCallingUid() );
	        args[2] = context.getPackageName() ;
	        
	        // Any mode other than MODE_ALLOWED gives false.
	        return (((Integer)method.invoke(appOps, args)).intValue() == AppOpsManager.MODE_ALLOWED);
	    }
	    catch( Exception e ) 
	    {
	        // Lookup, access or invocation failures are logged, and control falls through to
	        // return false.
	        PSUtils.logException( TAG, "CHECK FLOAT WINDOW PERMISSION" , e ) ;
	    }
	    
	    return false ;
	    
	}
	
	/**
	 * @return true if the device manufacturer is Xiaomi
	 */
	public static boolean isXiaomi()
	{
	    // The literal comes first, so a null Build.MANUFACTURER gives false instead of throwing.
	    return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);        
	}	
	
	public static Intent getMiuiPermissionIntent( Context context )
	{
		Intent intent = null;
	    int miuiVersion = getMiuiVersion();
	    
	    // Version 7 gets the V7 intent and anything above 7 gets the V8 intent. Lower values,
	    // including -1 for an unreadable property, are logged and give null.
	    switch( miuiVersion )
	    {
	        case 7: intent = getIntent_V7( context ) ; break;
	        
	        default:
	        {
	        	if( miuiVersion > 7 )
	        	{
	        		intent = getIntent_V8( context ) ;
	        	}
	        	else
	        	{
	        		PSUtils.logError( TAG , "Failed to create intent for xiaomi rom version, code: " + miuiVersion ) ;
	        	}
	        	break ;
	        }
	    }

	    return intent ;
	}
	private static int getMiuiVersion()
	{
	    String version = getSystemProperty( "ro.miui.ui.version.name" ) ;
	    if (version != null)
	    {
	        try
	        {
	            // Drops the first character and parses the rest, so a value "X9" gives 9. A value
	            // that is too short or not numeric after its first character is logged and gives
	            // -1.
	            return Integer.parseInt( version.substring( 1 ) ) ;
	        }
	        catch (Exception e)
	        {
                PSUtils.logException( TAG , "Get miui version code error, version: " + version , e ) ;
	        }
	    }
	    // Also reached when getprop produced no line.
	    return -1;
	}	
	private static Intent getIntent_V7( Context context )
	{
	    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	    // Targets the security center's AppPermissionsEditorActivity. The V8 intent differs only
	    // in its activity class.
	    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
	    intent.putExtra( "extra_pkgname", context.getPackageName()) ;
	    return intent ;
	}
	
	private static Intent getIntent_V8( Context context )
	{
	    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
	    intent.putExtra( "extra_pkgname", context.getPackageName() ) ;
	    return intent ;
	}	
	private static boolean isIntentAvailable( Intent intent , Context context )
	{
	    // True only for a non-null intent that resolves to at least one activity matching
	    // MATCH_DEFAULT_ONLY.
	    return (( intent != null ) && ( context.getPackageManager().queryIntentActivities( intent , PackageManager.MATCH_DEFAULT_ONLY ).size() > 0 )) ;
	}	
	
	@SuppressWarnings("finally")
	private static String getSystemProperty( String propName ) 
	{
	    String line;
	    BufferedReader input = null;
	    try 
	    {
	        // Runs getprop as a child process with the property name as its argument.
	        java.lang.Process p = Runtime.getRuntime().exec( "getprop " + propName ) ;
	        input = new BufferedReader( new InputStreamReader( p.getInputStream() ), 1024 ) ;
	        // Only the first output line is used. readLine returns null when getprop prints
	        // nothing, and that null is returned.
	        line = input.readLine() ;
	        input.close() ;
	        // Ends getprop and closes its other streams, so no process or descriptor is left.
	        p.destroy() ;
	    }
	    catch( IOException ex )
	    {
	        // An IOException from exec or the read is logged and gives null.
	        PSUtils.logException( TAG , "Unable to read system property: " + propName , ex ) ;
	        return null ;
	    }
	    finally
	    {
	        if( input != null )
	        {
	            try
	            {
	                input.close() ;
	            }
	            catch( IOException e )
	            {
	                PSUtils.logException( TAG , "Exception while closing InputStream", e ) ;
	            }
	        }
	    }
	    return line ;
	}
	
	
	public static boolean canOpenActivityInBackground()
	{
	    // Same KITKAT gate as checkFloatWindowPermission. On older levels the method returns
	    // false.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        return false;
	    } else {
	        Context context = StrongSwanApplication.getContext() ;
	        try {
	            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	            Class clazz = appOps.getClass();
	            // getMethod looks up checkOpNoThrow on the service's runtime class. The call
	            // passes MI_OP_BACKGROUND_START_ACTIVITY, this app's own uid and the package name.
	            Method checkOpMethod = clazz.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
	            return ((Integer) checkOpMethod.invoke(appOps, new Object[]{Integer.valueOf( MI_OP_BACKGROUND_START_ACTIVITY ), Integer.valueOf( android.os.Process.myUid() ), context.getPackageName()})).intValue() == AppOpsManager.MODE_ALLOWED;
	        } catch (Exception e) {
	            PSUtils.logException( TAG , "Exception while calling checkOpNoThrow()" , e ) ;
	            // Unlike checkFloatWindowPermission, a reflection failure here reports true.
	            return true;
	        }
	    }
	}
    /**
     * Op code passed to checkOpNoThrow in canOpenActivityInBackground.
     */
    private static final int MI_OP_BACKGROUND_START_ACTIVITY = 10021;	
}
