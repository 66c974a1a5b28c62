/*
 * Receives smart cover type and state changes from DisplayManagerHelper and acts on none of them.
 */
package com.zalvovan.lin2ws.lge;

import com.lge.display.DisplayManagerHelper;

public class LGSmartCoverCallback extends DisplayManagerHelper.SmartCoverCallback{

    //커버 타입 변경
    @Override
    public void onTypeChanged(int newType) {

        // Every value falls to the empty default branch.
        switch (newType){
            default:
                break;

        }
    }

    //커버 상태 변경
    @Override
    public void onStateChanged(int newState) {

        switch (newState){
            default:
                break;
        }
    }
}
