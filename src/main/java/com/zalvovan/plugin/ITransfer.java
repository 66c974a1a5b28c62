package com.zalvovan.plugin;

/** A kit that receives messages from the core through {@link Transfer}. */
public interface ITransfer {
    /**
     * Transfer.send matches this name against the part of an action before its first '/'.
     */
    String getKitName();

    void onReceived(Transfer.TransferMessage message);
}
