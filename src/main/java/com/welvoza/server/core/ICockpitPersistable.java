package com.welvoza.server.core;

/**
 * A record the server stores.
 */
public interface ICockpitPersistable {
}
