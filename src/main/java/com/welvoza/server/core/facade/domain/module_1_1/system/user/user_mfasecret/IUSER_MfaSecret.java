package com.welvoza.server.core.facade.domain.module_1_1.system.user.user_mfasecret;

/**
 * A login's multi-factor secret.
 */
public interface IUSER_MfaSecret {
}
