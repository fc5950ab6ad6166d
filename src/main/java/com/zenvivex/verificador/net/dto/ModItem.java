/*
 * Plain data for one auction item: identity, title, image, prices, duration and description.
 */
package com.zenvivex.verificador.net.dto;

public class ModItem {
    public String id;
    public String title;
    public String imageUrl;
    public double startPrice;
    public double minIncrement;
    public int durationSec;
    public String desc;
}
