package com.welvoza.server.core.facade.domain.module_1_1.system.user.user_mfasecrettype;

/**
 * The kind of a multi-factor secret.
 */
public enum USER_MfaSecretType {
}
