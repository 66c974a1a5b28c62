package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.impl.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points that record the API call and then delegate to the log managers.
 */
public class CommonLog {
    private static final String TAG = "CommonLog";

    public interface ElementListener {
        /**
         * @param elements Server에서 전달하는 PC 정보
         */
        void onGetElements(String elements);
    }
    
    public interface CommonLogEventListener {
        void onUpdated();
    }

    /**
     * CommonLog 업데이트 되면 호출되는 callback 인터페이스를 설정한다.
     * @param commonLogEventListener {@link CommonLog.CommonLogEventListener} 인터페이스
     * */
    public static void setCommonLogEventListener(CommonLogEventListener commonLogEventListener) {
        // The listener is passed on unchanged, null included. How null is handled is decided by
        // CommonLogManager.
        Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\ncommonLogEventListener : " + commonLogEventListener);

        CommonLogManager.getInstance().setCommonLogEventListener(commonLogEventListener);
    }
    
    /**
     * Server에서 전달하는 PC 정보를 반환한다.
     * @param elementListener {@link CommonLog.ElementListener} 인터페이스
     * */
    public static void getElements(ElementListener elementListener) {
        Log.APICalled("void CommonLog.getElements()", "Parameters\nelementListener : " + elementListener);
        
        CommonLogManager.getInstance().getElements(elementListener);
    }
    
    /**
     * 게임로그를 SDK 내부의 Queue 에 쌓는다.
     * 
     * @param logID 로그 ID
     * @param logDetailID 로그 상세 ID
     * @param pcSeq 캐릭터 ID. NULL 허용, NULL 이거나 비어 있으면 "0" 으로 전달된다.
     * @param logDes 상세 로그. NULL 허용, NULL 이면 빈 HashMap 으로 전달된다.
     * */
    public static void sendGameLog(int logID, int logDetailID, String pcSeq, Map<String, Object> logDes) {
        String info = "Parameters\n"
            + "logID : " + logID + "\n"
            + "logDetailID : " + logDetailID + "\n"
            + "pcSeq : " + pcSeq + "\n"
            + "logDes : " + logDes;
        Log.APICalled("void CommonLog.sendGameLog()", info);
        Log.d(TAG, info);
        
        // Both null and "" become "0", so the queue never receives an empty character ID.
        if (TextUtils.isEmpty(pcSeq)) {
            pcSeq = "0";
        }
        
        // Replaced with a new empty map so the queue never receives a null detail map. A non-null
        // map is passed through by reference.
        if (logDes == null) {
            logDes = new HashMap<>();
        }

        LogManager.getInstance().enqueueGameLog(logID, logDetailID, pcSeq, logDes);
    }
}
