/*
 * Plain data for an auction snapshot: a type string, the auction's state with its flags, end time,
 * item and highest bid, plus the latest order.
 */
package com.zenvivex.verificador.net.dto;

public class AuctionSnapshot {
    public String type;
    public AuctionState auction;
    public ModOrder latestOrder;

    public static class AuctionState {
        public boolean active;
        public boolean paused;
        public boolean inCountdown;
        public long endAt;
        public ModItem item;
        public HighestBid highestBid;
    }

    public static class HighestBid {
        public String name;
        public String uuid;
        public Double amount;
    }
}
