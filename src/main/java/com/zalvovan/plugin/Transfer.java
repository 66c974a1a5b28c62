package com.zalvovan.plugin;

import android.os.Bundle;

import com.zalvovan.core.ClassLoader;

/** The in-process message bus from the core to the kits: an action goes to the kit named before its first '/'. */
public class Transfer {
    public static class TransferMessage {
        public String action;
        public Bundle requestParams;

        public TransferMessage(String action, Bundle requestParams) {
            this.action = action;
            this.requestParams = requestParams;
        }
    }

    /** False when no kit of that name is loaded. */
    public static boolean send(TransferMessage message) {
        // The action must contain '/', or substring throws. Example: "ja1/verify" goes to the kit
        // "ja1".
        String kitName = message.action.substring(0, message.action.indexOf('/'));
        ITransfer kit = ClassLoader.getInstance().getTransfer(kitName);
        if (kit == null) return false;
        // Delivered synchronously on the caller's thread; an exception from the kit reaches the
        // caller.
        kit.onReceived(message);
        return true;
    }
}
