package com.welvoza.server.core.facade.domain.module_1_1.system.user.user_login;

/**
 * A user's login, as the self-service interfaces hand it on.
 */
public interface IUSER_Login {
}
