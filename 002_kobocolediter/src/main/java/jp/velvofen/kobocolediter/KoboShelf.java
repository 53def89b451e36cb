/*
 * Holds one row of the Shelf table as JavaFX string properties, copied by column label from the
 * ResultSet row the caller has positioned. KoboDB uses getInternalName() to match
 * ShelfContent.ShelfName and getID() to address the Shelf row itself.
 */
package jp.velvofen.kobocolediter;

import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 本棚情報クラス
 */
public class KoboShelf {
    // カラム名定数
    public static final String COL_ID = "ID";
    public static final String COL_INTERNALNAME = "InternalName";
    public static final String COL_NAME = "Name";
    public static final String COL_TYPE = "Type";
    
    private StringProperty id;
    private StringProperty internalName;
    private StringProperty name;
    private StringProperty type;

    public KoboShelf() {
        id = new SimpleStringProperty();
        internalName = new SimpleStringProperty();
        name = new SimpleStringProperty();
        type = new SimpleStringProperty();
    }
    
    public KoboShelf(ResultSet rs) throws SQLException
    {
        this();

        // Reads the current row without advancing it; the result must expose the ID, InternalName,
        // Name and Type labels.
        id.setValue(rs.getString(COL_ID));
        internalName.setValue(rs.getString(COL_INTERNALNAME));
        name.setValue(rs.getString(COL_NAME));
        type.setValue(rs.getString(COL_TYPE));
    }

    public String getInternalName() { return internalName.getValue(); }
    public void setInternalName(String InternalName) { internalName.setValue(InternalName); }
    public String getName() { return name.getValue(); }
    public void setName(String Name) { name.setValue(Name); }
    public String getType() { return type.getValue(); }
    public void setType(String Type) { type.setValue(Type); }
    public String getID() { return id.getValue(); }
    public void setID(String ID) { this.id.setValue(ID); }
    
    @Override
    public String toString()
    {
        // Returning Name means that any control or log showing the object through toString
        // displays the shelf's display name.
        return name.getValue();
    }
}
