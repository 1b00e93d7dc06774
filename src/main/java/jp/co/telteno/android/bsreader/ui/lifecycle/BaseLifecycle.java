/*
 * Converts Activity lifecycle callbacks into virtual key codes posted on the shared controller.
 * When the controller later hands a key back to handleVirtualKey, that key becomes a viewer action
 * on the controller's action info. Orientation and activity-result data arrive with the callback
 * but are needed only in the second step, so fields cache them in between. A CONFIGROTATE or
 * ACTIVITYRESULT key handled before its callback has stored data yields an error code instead of
 * an action. After release, the callbacks that need the controller either throw or do nothing, and
 * handleVirtualKey returns PARAM_CONTROLLER_LIFECYCLE.
 */
package jp.co.telteno.android.bsreader.ui.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.v.j.activity.ActivityLifecycle;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreader.v.j.f.f.lifecycle.LifecycleErrorCode;

/**
 *ActivityLifecycleの実装
 *
 */
public abstract class BaseLifecycle implements ActivityLifecycle {
    private ViewerState controller;
    /**
     * Set only by onActivityResult and read by the ACTIVITYRESULT branch; it is null before any
     * result arrives and again after release.
     */
    private Intent resultIntent;
    /**
     * Kept alongside resultIntent so that all three values reach setResultIntent as one set.
     */
    private int requestCode;
    private int resultCode;
    /**
     * Stays ORIENTATION_UNDEFINED until onConfigurationChanged runs; the CONFIGROTATE branch
     * treats that value as missing.
     */
    private int orientation;


    public BaseLifecycle(ViewerState controller){ 
        this.controller = controller;
        this.resultIntent = null;
        this.orientation = Configuration.ORIENTATION_UNDEFINED;
    }


    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data)
            throws CodedException{

        // A null intent is rejected before the controller check, so it throws even after release.
        if(data == null)
            throw new CodedException(LifecycleErrorCode.PARAM_ACTIVITYRESULT_LIFECYCLE);

        if(controller == null)
            throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);

        // Only OK and CANCELED results are kept. Any other result code leaves the earlier intent
        // in place and posts no key.
        if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            resultIntent = data;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            controller.setVirtualKeyCode(VirtualKeyCode.ACTIVITYRESULT);
        }
    }

    @Override
    public void release() {
        // Orientation and the result codes are kept, but handleVirtualKey can no longer reach them
        // because its controller check now fails.
        controller = null;
        resultIntent = null;
    }

    @Override
    public ErrorCode handleVirtualKey(VirtualKey vkey) {
        if(controller == null)
            return LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE;
        if(vkey == null)
            return LifecycleErrorCode.PARAM_VKEY_LIFECYCLE;

        ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
        jp.co.telteno.android.bsreader.viewer2.ViewerState actionInfo = controller.getActionInfo();
        // The cast expects every key passed in to be a VirtualKeyCode; any other VirtualKey
        // implementation throws ClassCastException.
        VirtualKeyCode vkeyCode = (VirtualKeyCode)vkey;

        if(actionInfo == null)
            return LifecycleErrorCode.PARAM_ACTIONINFO_LIFECYCLE;

        // NONE is reported as an error before the switch runs.
        if(vkeyCode.equals(VirtualKeyCode.NONE))
            return LifecycleErrorCode.VKEY_NONE_LIFECYCLE;

        switch(vkeyCode) {
        // Key codes without a case of their own return PARAM_VKEY_LIFECYCLE and leave the action
        // unchanged.
        default:
            error = LifecycleErrorCode.PARAM_VKEY_LIFECYCLE;
            break;
        case NONE:
            break;
        case CONFIGROTATE:
            // Orientation is not reset after use, so a later CONFIGROTATE reuses the last
            // configuration value.
            if(orientation == Configuration.ORIENTATION_UNDEFINED)
                error = LifecycleErrorCode.PARAM_ORIENTATION_LIFECYCLE;
            else  {
                actionInfo.setOrientation(orientation);
                actionInfo.setAction(ViewerAction.ROTATE);
            }
            break;
        case ACTIVITYRESULT:
            // The cached intent is not cleared here either, so a repeated ACTIVITYRESULT key
            // replays the same result.
            if(resultIntent == null)
                error = LifecycleErrorCode.PARAM_ACTIVITYRESULT_LIFECYCLE;
            else {
                actionInfo.setResultIntent(requestCode,resultCode,resultIntent);
                actionInfo.setAction(ViewerAction.ACTIVITYRESULT);
            }
            break;
        case CREATE:
            actionInfo.setAction(ViewerAction.CREATE);
            break;
        case START:
            actionInfo.setAction(ViewerAction.START);
            break;
        case RESUME:
            actionInfo.setAction(ViewerAction.RESUME);
            break;
        case PAUSE:
            actionInfo.setAction(ViewerAction.PAUSE);
            break;
        case STOP:
            actionInfo.setAction(ViewerAction.STOP);
            break;
        case DESTROY:
            actionInfo.setAction(ViewerAction.DESTROY);
            break;
       }

        return error;
   }


    @Override
    public void onPause() throws CodedException {
        if(controller == null) 
            throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
        else
            controller.setVirtualKeyCode(VirtualKeyCode.PAUSE);
    }
    @Override
    public void onStart() {

    }

    @Override
    public ConfigChangeResult onConfigurationChanged(Configuration newConfig) throws CodedException {

        if(newConfig == null)
            throw new CodedException(LifecycleErrorCode.PARAM_CONFIG_LIFECYCLE);

        if(controller == null) 
            throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
        else {
            // Stored before the key is posted so that the CONFIGROTATE branch finds it when the
            // key is handled.
            orientation = newConfig.orientation;
            controller.setVirtualKeyCode(VirtualKeyCode.CONFIGROTATE);
        }
        // Returns ORIENTATION whatever actually changed in newConfig.
        return ConfigChangeResult.ORIENTATION;
    }

    @Override
    public void onStop() throws CodedException {
        if(controller == null) 
            throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
        else
            controller.setVirtualKeyCode(VirtualKeyCode.STOP);

    }

    @Override
    public void onResume() throws CodedException {
        if(controller == null) 
            throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
        else
            controller.setVirtualKeyCode(VirtualKeyCode.RESUME);
    }

    /**
     * Posts CREATE, as onPause/onStop/onResume post their keys; nothing is posted without a
     * controller.
     */
    @Override
    public void onCreate(android.os.Bundle icicle) {
        if(controller != null)
            controller.setVirtualKeyCode(VirtualKeyCode.CREATE);
    }

    @Override
    public void onDestroy() {
        if(controller != null)
            controller.setVirtualKeyCode(VirtualKeyCode.DESTROY);
    }

    /**
     * BACK reaches the input handler as a key, so the lifecycle has nothing to do here, nor for
     * the state and intent callbacks below.
     */
    @Override
    public void onBackPressed() throws CodedException {
    }

    @Override
    public void onSaveState(android.os.Bundle outState) {
    }

    @Override
    public void onNewIntent() {
    }

    @Override
    public void onRestoreState(android.os.Bundle savedInstanceState) {
    }

}
