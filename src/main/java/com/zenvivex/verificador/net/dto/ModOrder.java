/*
 * Plain data for one order: its item, winner, winning amount, and paid and archived flags.
 */
package com.zenvivex.verificador.net.dto;

public class ModOrder {
    public String id;
    public ModItem item;
    public String winnerName;
    public Double winnerAmount;
    public boolean paid;
    public boolean archived;
    public Long paidAt;
}
