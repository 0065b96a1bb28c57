/*
 * Read-only holder for one banner: caption text, image reference and an onclick value.
 */
package com.cyvalia.game.Models;

public class BannersModel {

    private String text;
    private String image;
    private String onclick;

    public String getText() { return text; }

    public String getImage() { return image; }

    public String getOnclick() { return onclick; }
}
