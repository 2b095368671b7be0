package com.norbelio.pas.client;

/**
 * Listener type of the three-argument initPASClient overload.
 */
public interface PASListener {
}
