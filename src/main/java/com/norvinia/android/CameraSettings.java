/*
 * Static helpers that set a camera to its automatic flash, scene and white-balance modes, and turn
 * on image stabilization. Each setter first reads Camera.Parameters. It changes a mode only when
 * the current value is non-null and the device lists the automatic value among its supported ones,
 * and then applies the change with setParameters. Stabilization is detected and set through raw
 * string keys rather than typed getters, with the "mot-" key tried first. isFlashSupported answers
 * from the list of supported flash modes.
 */
package com.norvinia.android;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

public class CameraSettings implements Debug
{
    private static final int PICTURE_WIDTH = 1600, PICTURE_HEIGHT = 1200;
    private static final String TAG = CameraSettings.class.getSimpleName();

    /**
     * Works on the Parameters object the caller passes in, so any other changes pending in that
     * object are applied in the same setParameters call. If auto flash is not listed, the camera
     * is left as it was.
     */
    public static void setCameraAutoFlash(Camera camCameraInstance, Camera.Parameters camera_params) 
    {    	
    	if(camera_params.getFlashMode() != null)
    	{
    		// By default set the Auto mode to true.
	        List<String> flashModes = camera_params.getSupportedFlashModes();
	        Iterator<String> iFlashModes = flashModes.iterator();
	
	        while(iFlashModes.hasNext()) 
	        {
	        	if(iFlashModes.next().equals(Camera.Parameters.FLASH_MODE_AUTO))
			    {
					camera_params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					camCameraInstance.setParameters(camera_params);
					break;
				}
			}
    	}
    }
    
    /**
     * Reads fresh parameters from the camera and changes only the scene mode, and only when
     * SCENE_MODE_AUTO is supported.
     */
    public static void setCameraAutoScene(Camera camera) 
    {
    	Camera.Parameters cameraParams = camera.getParameters();
    	if(cameraParams.getSceneMode() != null)
    	{
	    	List<String> sceneModes = cameraParams.getSupportedSceneModes();
	        Iterator<String> iSceneModes = sceneModes.iterator();
	        
	        while(iSceneModes.hasNext()) 
	        {
	        	if(iSceneModes.next().equals(Camera.Parameters.SCENE_MODE_AUTO))
	        	{
	        		cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
	        		camera.setParameters(cameraParams);
	        		break;
	        	}
	        }
    	}
    }
    
    public static void setCameraAutoWhiteBalance(Camera camera) 
    {
    	Camera.Parameters cameraParams = camera.getParameters();
    	if(cameraParams.getWhiteBalance() != null)
    	{
	        List<String> whiteBalance = cameraParams.getSupportedWhiteBalance();
	        // A null supported list is skipped here, so a camera that reports a white balance but
	        // no supported list keeps its setting.
	        if(whiteBalance != null)
	        {
		        Iterator<String> iWhiteBalance = whiteBalance.iterator();
		        while(iWhiteBalance.hasNext()) 
		        {
		        	if(iWhiteBalance.next().equals(Camera.Parameters.WHITE_BALANCE_AUTO))
		        	{
		        		cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		        		camera.setParameters(cameraParams);
		        		break;
		        	}
		        }
	        }
    	}
    }
    
    /**
     * Returns true only when more than one flash mode is listed and one of them is auto. A null,
     * empty or single-entry list gives false. For example, ["off"] gives false and
     * ["off","auto","on"] gives true.
     */
    public static boolean isFlashSupported(Camera camera) 
    {
    	Camera.Parameters params = camera.getParameters();
    	boolean flashSupport = false;
        List<String> flashModes = params.getSupportedFlashModes();
        
        if (flashModes != null)
        {
	        int listSize = flashModes.size();
	        
	        if(listSize > 1)
	        {
		        Iterator<String> iflashModes = flashModes.iterator();
		        while(iflashModes.hasNext()) 
		        { 	
		        	if(iflashModes.next().equals(Camera.Parameters.FLASH_MODE_AUTO))
		        	{
		        		flashSupport = true;
		        	}
		        }
	        }
	        else if(listSize == 1)
	        {
	        	Iterator<String> iflashModes = flashModes.iterator();
		        while(iflashModes.hasNext()) 
		        {
		        	if(iflashModes.next().equals(Camera.Parameters.FLASH_MODE_OFF))
		        	{
		        		flashSupport = false;
		        	}
		        }
	        }
        }
    	
    	return flashSupport;
    }
    public static final String FLASH_DISABLED = "disabled";
    
    /**
     * Passes the option through unchanged and applies it at once. The return value is 0 in every
     * case.
     */
    public static int setFlashMode(Camera camera, String flash_option) 
    {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(flash_option);
	    camera.setParameters(params);

	    return 0;
    }
    
    /**
     * Prefers the "mot-image-stabilization" key over the generic one and sets at most one of them.
     * setParameters runs even when neither is supported, which re-applies the current parameters.
     */
    public static void setImageStabilization(Camera camera) 
    {
    	Camera.Parameters thisparams = camera.getParameters();
    	if(thisparams == null) return;
    	if (isMotImageStabilizationsupported(thisparams))
    	{
    		thisparams.set("mot-image-stabilization", "on");
    	} 
    	else if (isImageStabilizationsupported(thisparams))
    	{
    		thisparams.set("image-stabilization", "on");
    	}
    	camera.setParameters(thisparams);
    }
    public static boolean isMotImageStabilizationsupported(Camera.Parameters cameraparams)
    {
    	if (cameraparams == null) return false;
    	String imageStabilizationValues = cameraparams.get("mot-image-stabilization-values");
    	// contains matches any value list with "on" as a substring, for example "off,on".
    	if (imageStabilizationValues != null && imageStabilizationValues.contains("on"))
    	{
    		return true;
    	}
    	return false;
    }
    public static boolean isImageStabilizationsupported(Camera.Parameters cameraparams)
    {
    	if (cameraparams == null) return false;
    	String imageStabilizationValues = cameraparams.get("image-stabilization-values");
    	if (imageStabilizationValues != null && imageStabilizationValues.contains("on"))
    	{
    		return true;
    	}
    	return false;
    }
}
