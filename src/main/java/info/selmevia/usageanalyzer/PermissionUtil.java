/*
 * Helpers that run an operation only when runtime permissions are already held, and otherwise
 * guide the user toward granting them. If any permission is missing, the run methods ask
 * ActivityCompat whether to show a rationale. If so, a dialog's grant button makes the system
 * permission request with the caller's request code, and the answer goes to the activity's
 * onRequestPermissionsResult. If not, a dialog's grant button opens this app's settings page. The
 * operation is never run after a grant; it runs only on a call where all permissions are already
 * held.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.chaoji.useing.R;

public class PermissionUtil {
	
	
	/**
	 * permissions[0] is reached only when hasPermissions returned false, which needs a non-null,
	 * non-empty array, so an empty call just runs the operation.
	 */
	public static void runWithPermissions(Activity activity, Runnable operation, String message, int requestCodePermission, String... permissions) {
		if (activity == null) return;
	    if (hasPermissions(activity, permissions)) {
	        if (operation != null) {
	        	operation.run();
	        }
	    } else {

	        if(activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
	            showRationaleAndRequest(activity, message, permissions, requestCodePermission);

	        } else {
	            showSettingsDialog(activity, message);
	        }
	    }
	}
	
	/**
	 * The same as runWithPermissions, except that the settings path also calls
	 * BGService.showMainWhenPermitted.
	 */
	public static void runWithPermissionsOrSettings(Activity activity, Runnable operation, String message, int requestCodePermission, String... permissions) {
		if (activity == null) return;
	    if (hasPermissions(activity, permissions)) {
	        if (operation != null) {
	        	operation.run();
	        }
	        
	    } else {

	        if(activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
	            showRationaleAndRequest(activity, message, permissions, requestCodePermission);

	        } else {
	            showSettingsDialogAndReturn(activity, message);
	        }
	    }
	}

	
	/**
	 * Returns true below M, for a null context or array, and for an empty array; otherwise it
	 * returns false at the first permission not granted, e.g. CAMERA granted but RECORD_AUDIO
	 * denied gives false.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
	        for (String permission : permissions) {	        	
	            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	public static void openAppSettings(Context context) {
		if(context == null) return;
	    try{
	        Intent intent = new Intent();
	        // Opens this app's details page in system settings, found by the package: URI; if it
	        // can't be started, the exception is printed and nothing else happens.
	        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
	        intent.setData(uri);
	        context.startActivity(intent);
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	
	public static void showPermissionDialog(Context context, String message, OnClickListener listener) {
		if (context == null) return;
	    // The cancel button's listener does nothing, so that choice just closes the dialog.
	    new AlertDialog.Builder(context)
	            .setMessage(message)
	            .setPositiveButton(context.getString(R.string.grant), listener)
	            .setNegativeButton(context.getString(R.string.cancel), new OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    
	                }
	            })
	            .create()
	            .show();
	}
	
	public static void showRationaleAndRequest(final Activity activity, String message, final String[] permissions, final int requestCodePermission) {
		
		if (activity==null) return;
		
		try{

			showPermissionDialog(activity, message, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the grant button leads to the system request; any other button only
					// closes the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE){
						ActivityCompat.requestPermissions(activity, permissions, requestCodePermission);
					}
				    
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void showSettingsDialog(final Context context, String message) {
		if (context == null) return;
	    showPermissionDialog(context, message, new OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            if(which == DialogInterface.BUTTON_POSITIVE) {
	                openAppSettings(context);
	            }
	        }
	    });
	}
	
	public static void showSettingsDialogAndReturn(final Context context, String message) {
		if (context == null) return;
	    showPermissionDialog(context, message, new OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            if(which == DialogInterface.BUTTON_POSITIVE) {
	                openAppSettings(context);
	                // Runs right after the settings screen is started, not when the user comes
	                // back from it.
	                BGService.showMainWhenPermitted();
	            }
	        }
	    });
	}


}
