/*
 * Plain holder pairing a shelf name with a content ID, the two values that together identify one
 * ShelfContent row.
 */
package jp.velvofen.kobocolediter;

/**
 * 本棚と書籍をひも付けたもの。
 */
public class KoboShelfContent {
    private String ShelfName;
    private String ContentID;

    public String getShelfName() {
        return ShelfName;
    }

    public void setShelfName(String ShelfName) {
        this.ShelfName = ShelfName;
    }

    public String getContentID() {
        return ContentID;
    }

    public void setContentID(String ContentID) {
        this.ContentID = ContentID;
    }
}
