package com.calvetro.mpp;

/**
 * The Facebook login: LoginActivity for action 3, which sets the Facebook session in AppSettings
 * and answers RESULT_OK.
 */
public class FBLoginActivity extends LoginActivity {
}
