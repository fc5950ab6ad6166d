/*
 * Plain data for one player's shared paddle: identity, server, paddle number, visibility and
 * timestamps.
 */
package com.zenvivex.verificador.net.dto;

public class RemotePaddleState {
    public String uuid;
    public String name;
    public String serverHost;
    public String paddleNumber;
    public boolean show;
    public long expiresAt;
    public long updatedAt;
    public long raiseUntil;

    /**
     * Active only while shown and before expiry; expiresAt equal to now already counts as expired.
     */
    public boolean isActive(long now) {
        return show && expiresAt > now;
    }
}
