package com.mideno.atpass.token;

import com.mideno.atpass.entity.Token;

/**
 * Listener to indicate the activity when a token has been refreshed.
 */
public interface TokenRefreshListener {
   public static final int FLAG_NEW = 1;
   public static final int FLAG_UPDATE = 2;
   public static final int FLAG_DELETE = 3;

   /**
    * Listen to the refresh token event.
    * @param eventId
    *          the event identifier
    * @param token
    *          the token obtained from the remote
    * @param flag
    *          the effect that the token refresh will affect the local token
    *          list;
    *          <dl>
    *          <dt>FLAG_NEW</dt>
    *          <dd>the token is newly created.</dd>
    *          <dt>FLAG_UPDATE</dt>
    *          <dd>the token list has had the tokens updated. e.g. updated
    *          tokenCurrentExpiry date.</dd>
    *          <dt>FLAG_DELETE</dt>
    *          <dd>has marked the certain token to be deleted from the tokens
    *          list e.g. the fail report is approved without error</dd>
    *          </dl>
    */
   void onTokenRefresh(String eventId, Token token, int flag);
}
