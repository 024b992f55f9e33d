package com.mobile.auth.gatewayauth;

import android.content.Context;

/**
 * Stand-in for the number-auth SDK's page-control click callback (code, context, JSON details).
 */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
