/*
 * Holds one row of the content table as JavaFX properties, so a UI can bind to each column through
 * the xxxProperty() accessors while other code uses the plain getters and setters. The ResultSet
 * constructor copies the current row by column label and, when Title is NULL, derives a title from
 * ContentID. KoboDB builds these objects from its content queries and reads getContentID() back to
 * address ShelfContent rows.
 */
package jp.velvofen.kobocolediter;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 書籍情報クラス。
 * DB から読み出した1書籍の情報を保持する。
 */
public class KoboContent {
    // カラム名定数
    public static final String COL_CONTENTID = "ContentID";
    public static final String COL_CONTENTTYPE = "ContentType";
    public static final String COL_TITLE = "Title";
    public static final String COL_ATTRIBUTION = "Attribution";
    public static final String COL_PUBLISHER = "Publisher";
    public static final String COL_SERIES = "Series";
    public static final String COL_SUBTITLE = "Subtitle";
    public static final String COL_MIMETYPE = "MimeType";
    public static final String COL_SERIESNUMBER = "SeriesNumber";
    public static final String COL_NUMSHORTCOVERS = "NumShortcovers";
    
    /**
     * Every field is created once in the no-argument constructor and never replaced, so a binding
     * taken from an xxxProperty() accessor keeps tracking later setter calls.
     */
    private StringProperty contentID;
    private StringProperty contentType;
    private StringProperty title;
    private StringProperty attribution;
    private StringProperty publisher;
    private StringProperty series;
    private StringProperty subtitle;
    private StringProperty mimeType;
    private StringProperty seriesNumber;
    private LongProperty numShortcovers;
    
    /**
     * コンストラクタ。
     * 各StringPropertyをnew付きでここで初期化している。
     */
    public KoboContent() {
        // The ResultSet constructor calls this one first, so the properties exist before any
        // setValue call; without it every field would still be null.
        contentID = new SimpleStringProperty();
        contentType = new SimpleStringProperty();
        title = new SimpleStringProperty();
        attribution = new SimpleStringProperty();
        publisher = new SimpleStringProperty();
        series = new SimpleStringProperty();
        subtitle = new SimpleStringProperty();
        mimeType = new SimpleStringProperty();
        seriesNumber = new SimpleStringProperty();
        numShortcovers = new SimpleLongProperty();
    }

    /**
     * コンストラクタ。
     * @param rs KoboContent を取得した ResultSet。
     * @throws java.sql.SQLException
     * ResultSet から取得時の例外。
     */
    public KoboContent(ResultSet rs) throws SQLException
    {        
        // new KoboContent() してから各値を set する。
        this();
        
        // Columns are read by label from whatever row the caller has already moved to with next();
        // the row is not advanced here, and the result must contain every label in the COL_
        // constants.
        contentID.setValue(rs.getString(COL_CONTENTID));
        contentType.setValue(rs.getString(COL_CONTENTTYPE));
        title.setValue(rs.getString(COL_TITLE));
        attribution.setValue(rs.getString(COL_ATTRIBUTION));
        publisher.setValue(rs.getString(COL_PUBLISHER));
        series.setValue(rs.getString(COL_SERIES));
        subtitle.setValue(rs.getString(COL_SUBTITLE));
        mimeType.setValue(rs.getString(COL_MIMETYPE));
        seriesNumber.setValue(rs.getString(COL_SERIESNUMBER));
        // Under JDBC getLong turns SQL NULL into 0, so a missing NumShortcovers reads as 0 rather
        // than failing.
        numShortcovers.setValue(rs.getLong(COL_NUMSHORTCOVERS));
        
         // タイトルが空ならContentIDのファイル名部分をセット
            if (title.getValue() == null)
            {
                // Only a null Title triggers this, not an empty one; the last path segment of
                // ContentID becomes the title, so a ContentID of /books/a/sample.epub yields
                // sample.epub.
                title.setValue(new File(contentID.getValue()).getName());
            }
    }

    /**
     * Getters and setters go through the same property objects, so a setter call notifies any
     * listener or binding attached through the matching accessor.
     */
    public String getContentID() { return contentID.getValue(); }
    public void setContentID(String ContentID) { contentID.setValue(ContentID); }
    public String getContentType() { return contentType.getValue(); }
    public void setContentType(String ContentType) { contentType.setValue(ContentType); }
    public String getTitle() { return title.getValue(); }
    public void setTitle(String Title) { title.setValue(Title); }
    public String getAttribution() { return attribution.getValue(); }
    public void setAttribution(String Attribution) { attribution.setValue(Attribution); }
    public String getPublisher() { return publisher.getValue(); }
    public void setPublisher(String Publisher) { publisher.setValue(Publisher); }
    public String getSeries() { return series.getValue(); }
    public void setSeries(String Series) { series.setValue(Series); }
    public String getSubtitle() { return subtitle.getValue(); }
    public void setSubtitle(String Subtitle) { subtitle.setValue(Subtitle); }
    public String getMimeType() { return mimeType.getValue(); }
    public void setMimeType(String MimeType) { mimeType.setValue(MimeType); }
    public String getSeriesNumber() { return seriesNumber.getValue(); }
    public void setSeriesNumber(String SeriesNumber) { seriesNumber.setValue(SeriesNumber); }
    public long getNumShortcovers() { return numShortcovers.getValue(); }
    public void setNumShortcovers(long NumShortcovers) { numShortcovers.setValue(NumShortcovers); }
    
    /**
     * These accessors follow the JavaFX naming pattern of field name plus Property, which lets
     * reflective lookups such as PropertyValueFactory find each column by its name.
     */
    public StringProperty contentIDProperty(){ return contentID; }
    public StringProperty contentTypeProperty(){ return contentType; }
    public StringProperty titleProperty(){ return title; }
    public StringProperty attributionProperty(){ return attribution; }
    public StringProperty publisherProperty(){ return publisher; }
    public StringProperty seriesProperty(){ return series; }
    public StringProperty subtitleProperty(){ return subtitle; }
    public StringProperty mimeTypeProperty(){ return mimeType; }
    public StringProperty seriesNumberProperty(){ return seriesNumber; }
    public LongProperty numShortcoversProperty(){ return numShortcovers; }
}
