package com.zalvovan.tas;

/** What the TAS expansion that TasLoader loads is handed to talk back to the game through. */
public interface OnMessageListener {
}
