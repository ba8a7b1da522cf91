package com.welvoza.server.core.facade.domain.module_1_1.system.user.user_apitoken;

/**
 * An API token, as the password reset hands it on.
 */
public interface IUSER_ApiToken {
}
