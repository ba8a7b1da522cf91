/*
 * Declares one lookup that returns the MFA secrets for a given secret type and login.
 */
package com.welvoza.apps.clientdomain.selfservice;

import com.welvoza.server.core.facade.domain.module_1_1.system.user.user_login.IUSER_Login;
import com.welvoza.server.core.facade.domain.module_1_1.system.user.user_mfasecret.IUSER_MfaSecret;
import com.welvoza.server.core.facade.domain.module_1_1.system.user.user_mfasecrettype.USER_MfaSecretType;

import java.util.List;

public interface IUSER_MfaSecretService {
    /**
     * Returns a list, so a call can yield zero, one or several secrets.
     */
    List<IUSER_MfaSecret> getSecret(USER_MfaSecretType secretType, IUSER_Login currentLogin);
}
