/*
 * Declares self-service account operations for a login: welcome mails, password resets by login,
 * and setting a new password under an API token, each answering with a CockpitHttpResponse that
 * carries a String.
 */
package com.welvoza.apps.clientdomain.selfservice;

import com.welvoza.server.core.facade.domain.module_1_1.system.user.user_apitoken.IUSER_ApiToken;
import com.welvoza.server.core.facade.domain.module_1_1.system.user.user_login.IUSER_Login;

import io.promind.communication.facade.CockpitHttpResponse;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation must be serializable.
 */
public interface IUSER_LoginSelfService extends Serializable {

    public CockpitHttpResponse<String> sendWelcomeMail(IUSER_Login user);
    public CockpitHttpResponse<String> sendWelcomeMail(IUSER_Login user, boolean withSamplePassword);
    public CockpitHttpResponse<String> requestPasswordResetWithToken(String newPassword, IUSER_ApiToken apiToken);
    public CockpitHttpResponse<String> requestPasswordReset(IUSER_Login user);
}
