/*
 * Wraps one JDBC connection to a SQLite Kobo database and runs every read and write the editor
 * needs on it. openDB must come first: it opens the connection, prepares the shared statements
 * once and only then raises the open flag, while close releases all of them and lowers it. The
 * list methods build KoboContent and KoboShelf objects from query rows. The write methods delete
 * no rows but flip _IsDeleted and _IsSynced flags and stamp UTC times from iso8601ExFormat. The
 * query and write methods return null or do nothing when no connection is open.
 */
package jp.velvofen.kobocolediter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

public class KoboDB {

    /**
     * Set by openDB and cleared by close; the query and write methods test it before running.
     */
    private Connection  conn = null;
    /**
     * Each statement is prepared once per opened connection and reused by every call, so
     * parameters bound by one call are overwritten by the next; they are valid only until close
     * nulls them.
     */
    private PreparedStatement delShelfContentStmt;
    private PreparedStatement insertShelfContentStmt;
    private PreparedStatement updateShelfStmt;
    private PreparedStatement selectSelectedContentsStmt;
    private PreparedStatement insertShelfStmt;
    private PreparedStatement delShelfContentByShelfNameStmt;
    private PreparedStatement delShelfStmt;
    private PreparedStatement countShelfContentStmt;
    private PreparedStatement undelShelfContentStmt;
    private PreparedStatement countShelfStmt;
    private PreparedStatement undelShelfStmt;
    /**
     * Observable mirror of the open state that turns true only after every statement is prepared,
     * whereas isOpen checks conn directly.
     */
    private SimpleBooleanProperty open = new SimpleBooleanProperty(false);
    
    public void openDB(String filename) throws SQLException
    {
        // Opening another file first releases the previous connection and its statements, so at
        // most one database is held at a time.
        if (conn != null) close();
        
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + filename);
            
            // Parameter order here is ContentID then ShelfName, the reverse of
            // delShelfContentByShelfNameStmt below, so callers must bind accordingly.
            String SQL = "UPDATE ShelfContent SET _IsDeleted='true' WHERE ContentID=? AND ShelfName=?";
            delShelfContentStmt = conn.prepareStatement(SQL);
            SQL = "INSERT INTO ShelfContent(ShelfName, ContentID, _IsDeleted, _IsSynced, DateModified) VALUES(?, ?, 'false', 'false', ?)";
            insertShelfContentStmt = conn.prepareStatement(SQL);
            SQL = "UPDATE Shelf SET LastModified=? WHERE Id=?";
            updateShelfStmt = conn.prepareStatement(SQL);
            // Same filters as getContentList, plus a join through ShelfContent on
            // Shelf.InternalName that keeps only live entries of the shelf whose Id is bound.
            SQL = "SELECT content.* FROM content,Shelf,ShelfContent WHERE Shelf.InternalName=ShelfContent.ShelfName AND content.ContentID=ShelfContent.ContentID AND content.ContentType='6' AND content.MimeType!='application/x-kobo-html+pocket' AND content.NumShortcovers!=0 AND Shelf.Id=? AND ShelfContent._IsDeleted='false' ORDER BY Title,SeriesNumber,Attribution";
            selectSelectedContentsStmt = conn.prepareStatement(SQL);
            SQL = "INSERT INTO Shelf(Id, InternalName, Name, _IsDeleted, _IsVisible, _IsSynced, CreationDate, LastModified) VALUES(?,?,?, 'false', 'true', 'false' ,?, ?)";
            insertShelfStmt = conn.prepareStatement(SQL);
            SQL = "UPDATE ShelfContent SET _IsDeleted='true' WHERE ShelfName=? AND ContentID=?";
            delShelfContentByShelfNameStmt = conn.prepareStatement(SQL);
            SQL = "UPDATE Shelf SET _IsDeleted='true' WHERE Id=?";
            delShelfStmt = conn.prepareStatement(SQL);
            // Counts rows whatever their _IsDeleted value, so a previously removed entry is found
            // and revived instead of being inserted a second time.
            SQL = "SELECT COUNT(*) AS COUNT FROM ShelfContent WHERE ShelfName=? AND ContentID=?";
            countShelfContentStmt = conn.prepareStatement(SQL);
            SQL = "UPDATE ShelfContent SET _IsDeleted='false', _IsSynced='false' WHERE ShelfName=? AND ContentID=?";
            undelShelfContentStmt = conn.prepareStatement(SQL);
            // A shelf matches when any of Id, InternalName or Name equals its parameter;
            // addCollection binds the same name to all three.
            SQL = "SELECT COUNT(*) AS COUNT FROM Shelf WHERE Id=? OR InternalName=? OR Name=?";
            countShelfStmt = conn.prepareStatement(SQL);
            SQL = "UPDATE Shelf SET _IsDeleted='false', _IsSynced='false' WHERE Id=? OR InternalName=? OR Name=?";
            undelShelfStmt = conn.prepareStatement(SQL);

            open.setValue(true);
        }
        catch (SQLException ex)
        {
            // 途中で失敗したら開いた接続と文を閉じ、開いていない状態に戻す
            close();
            // close has already reset every field to null and open to false, so the object is left
            // as if never opened when the error reaches the caller.
            throw ex;
        }
    }
    
    // DB を閉じる
    public void close()
    {
        // Each statement is closed in its own try, so a failure is logged and the remaining
        // statements and the connection are still closed.
        if (delShelfContentStmt != null)
        {
            try {
                delShelfContentStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (insertShelfContentStmt != null)
        {
            try {
                insertShelfContentStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (updateShelfStmt != null)
        {
            try {
                updateShelfStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (selectSelectedContentsStmt != null)
        {
            try {
                selectSelectedContentsStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (insertShelfStmt != null)
        {
            try {
                insertShelfStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if(delShelfContentByShelfNameStmt != null)
        {
            try {
                delShelfContentByShelfNameStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (delShelfStmt != null)
        {
            try {
                delShelfStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (countShelfContentStmt != null)
        {
            try {
                countShelfContentStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (undelShelfContentStmt != null)
        {
            try {
                undelShelfContentStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (countShelfStmt != null)
        {
            try {
                countShelfStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (undelShelfStmt != null)
        {
            try {
                undelShelfStmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
            
        if (conn != null)
        {
            try {
                conn.close();
            } catch (SQLException ex) {
                Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Fields are nulled after closing so that conn == null signals the closed state and a
        // later openDB or close finds nothing left to release.
        conn = null;
        delShelfContentStmt = null;
        insertShelfContentStmt = null;
        updateShelfStmt = null;
        selectSelectedContentsStmt = null;
        insertShelfStmt = null;
        delShelfContentByShelfNameStmt = null;
        delShelfStmt = null;
        countShelfContentStmt = null;
        undelShelfContentStmt = null;
        countShelfStmt = null;
        undelShelfStmt = null;
        open.setValue(false);
    }
    
    // 書籍リスト取得。
    public List<KoboContent> getContentList() throws SQLException
    {
        // Returns null rather than an empty list when no database is open; with an open one, no
        // matching rows give an empty list.
        if (conn == null) return null;
        
        // 実行
        Statement stmt = conn.createStatement();
        // Keeps content rows whose ContentType is '6', whose MimeType is not
        // application/x-kobo-html+pocket and whose NumShortcovers is non-zero, ordered by Title,
        // SeriesNumber, then Attribution.
        String SQL = "SELECT * FROM content WHERE ContentType='6' AND MimeType!='application/x-kobo-html+pocket' AND NumShortcovers!=0 ORDER BY Title,SeriesNumber,Attribution";
        ResultSet rs = stmt.executeQuery(SQL);
                
        List<KoboContent> ret = new ArrayList<KoboContent>();        
                
        // 結果取得
        while (rs.next())
        {
            KoboContent content = new KoboContent(rs);
            ret.add(content);
        }
        // 文を閉じる（ResultSet も閉じられる）
        stmt.close();
        
        return ret;
    }
    
    // 本棚リスト取得。
    public List<KoboShelf> getShelfList() throws SQLException
    {
        if (conn == null) return null;
        
        // 実行
        Statement stmt = conn.createStatement();
        // Only shelves whose _IsDeleted is 'false' are listed, ordered by Name, so soft-deleted
        // collections drop out of the list.
        String SQL = "SELECT * FROM Shelf WHERE _IsDeleted='false' ORDER BY Name";
        ResultSet rs = stmt.executeQuery(SQL);
                
        List<KoboShelf> ret = new ArrayList<KoboShelf>();
        
        // 結果取得
        while (rs.next())
        {
            KoboShelf shelf = new KoboShelf(rs);
            ret.add(shelf);            
        }
        // 文を閉じる（ResultSet も閉じられる）
        stmt.close();
        
        return ret;
    }
    
    // 本棚に入っている書籍リスト取得。
    // 戻り値：KoboContent のリスト。
    // 引数：String id - 書籍リストを取得したい本棚の ID (KoboShelf.ID)。
    //       SQLException - 例外は上に投げる。
    public List<KoboContent> getSelectedContentList(String id) throws SQLException
    {
        // The id is matched against Shelf.Id, the value KoboShelf.getID() returns, not against the
        // shelf's name.
        if (conn == null) return null;
        
        // 本棚のID
        selectSelectedContentsStmt.setString(1, id);
        
        // 実行
        ResultSet rs = selectSelectedContentsStmt.executeQuery();
                
        List<KoboContent> ret = new ArrayList<KoboContent>();
        
        // 結果取得
        while (rs.next())
        {
            KoboContent content = new KoboContent(rs);
            ret.add(content);            
        }

        
        return ret;
    }
    
    // コレクション(内部では本棚)追加処理。
    // 戻り値：なし。
    // 引数：String name - 追加する本棚の名前。
    // SQLException - 例外は上に投げる。
    public void addCollection(String name) throws SQLException
    {
        // Runs in auto-commit mode, so the count and the insert or revive each commit on their own
        // rather than as one transaction.
        if (conn == null) return;
        
        // 日時は ISO 8601 形式で取得する
        String str = iso8601ExFormat(new Date());

        // 自動コミット
        conn.setAutoCommit(true);
        
        // 本棚の ID と InternalName と Name はすべて同じ名前で引数の name とする
        
        // カウント用 SQL 実行
        countShelfStmt.setString(1, name);
        countShelfStmt.setString(2, name);
        countShelfStmt.setString(3, name);
        ResultSet rs = countShelfStmt.executeQuery(); // カウント
        // COUNT(*) always returns exactly one row, so next() lands on it without the result being
        // checked.
        rs.next();
        
        // Count == 0 はそのShelf をそもそも追加したことがない場合
        if (rs.getLong("COUNT") == 0L)
        {
            // Shelf INSERT

            insertShelfStmt.setString(1, name);
            // Id, InternalName and Name all receive the same name, and CreationDate and
            // LastModified share the one timestamp taken at the start of the method.
            insertShelfStmt.setString(2, name);
            insertShelfStmt.setString(3, name);
            insertShelfStmt.setString(4, str);
            insertShelfStmt.setString(5, str);

            // 実行
            insertShelfStmt.executeUpdate();
        } 
        else // 消したことのある Shelf だった場合
        {
            // Shelf の _IsDeleted フラグ下ろす SQL
            undelShelfStmt.setString(1, name);
            // Reviving clears _IsDeleted and _IsSynced on every row matching any of the three
            // columns and leaves the dates as they were; a shelf that was never deleted just has
            // the same flags written again.
            undelShelfStmt.setString(2, name);
            undelShelfStmt.setString(3, name);
            
            // 実行
            undelShelfStmt.executeUpdate();
        }
        // カウントの結果を閉じる（開いたままだとDBの読み込みロックが残る）
        rs.close();

    }
    
    // コレクション(内部では本棚)削除処理。
    // 戻り値：なし。
    // 引数：KoboShelf shelf - 削除する本棚。
    //       List<KoboContent> contents - 事前に取得してある本棚に入っている書籍一覧。
    //       SQLException - 例外は上に投げる。
    public void delCollection(KoboShelf shelf, List<KoboContent> contents) throws SQLException
    {
        // contents should be the shelf's current entries, for example from getSelectedContentList;
        // only those ShelfContent rows are flagged, and an empty list flags only the Shelf row.
        if (conn == null) return;

        // オートコミットを切って、
        // 自分でコミットを行う。
        conn.setAutoCommit(false);

        // All flag updates run in one transaction: either the entries and the shelf are all marked
        // deleted, or the rollback leaves none of them marked.
        try {
            for (KoboContent content : contents)
            {
                // IsDeleted フラグを立てるクエリ
                delShelfContentByShelfNameStmt.setString(1, shelf.getInternalName());
                // Shelf entries are keyed by InternalName, while the Shelf row below is keyed by
                // ID.
                delShelfContentByShelfNameStmt.setString(2, content.getContentID());
                
                // 実行
                delShelfContentByShelfNameStmt.executeUpdate();
            }

            // Shelf の IsDeleted フラグを立てるクエリ
            delShelfStmt.setString(1, shelf.getID());
            delShelfStmt.executeUpdate();

            // コミット
            conn.commit();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            conn.rollback();

            // 例外はスロー
            throw ex;
        }
        finally {
            // Auto-commit is restored on every path, so addCollection and later calls go back to
            // committing each statement on its own.
            conn.setAutoCommit(true);
        }
    }
    
    // 指定対象本棚に子書籍を追加。
    // 戻り値：なし。
    // 引数：KoboShelf shelf - 書籍を追加したい対象本棚。
    //       List<KoboContent> list - 対象の書籍リスト。
    //       SQLException - 例外は投げる
    public void addContents(KoboShelf shelf, List<KoboContent> list) throws SQLException
    {
        // Each book is inserted or revived, then the shelf's LastModified is stamped, all inside
        // one transaction that is rolled back on failure.
        if (conn == null) return;
        
        try {
            // ShelfContent に新規追加を行う。
            // ShelfContent は削除済みの同じものがいまだにのこっているのなら、_IsDeleted のフラグを下ろす。

            // オートコミットを切る
            conn.setAutoCommit(false);
            
            // 本棚の InternalName
            String shelfName = shelf.getInternalName();

            // 書籍リストを IsDeleted フラグ下ろしながら ShelfContent テーブルに入れる。
            for (KoboContent content : list)
            {
                String contentID = content.getContentID();

                // カウント用 SQL 実行
                countShelfContentStmt.setString(1, shelfName);
                countShelfContentStmt.setString(2, contentID);
                // A count of 0 means no row exists for this shelf and book; any other count means
                // a row exists, deleted or not, and it is revived instead.
                ResultSet rs = countShelfContentStmt.executeQuery();
                rs.next();
               
                // The timestamp is taken inside the loop, so the DateModified values of one batch
                // can differ by the time the loop takes.
                String str = iso8601ExFormat(new Date());

                // カウント0ならINSERT
                if (rs.getLong("COUNT") == 0L)
                {
                    // ShelfContent INSERT
                    insertShelfContentStmt.setString(1, shelfName);
                    insertShelfContentStmt.setString(2, contentID);
                    insertShelfContentStmt.setString(3, str);

                    // 実行
                    insertShelfContentStmt.executeUpdate();
                }
                else // 削除済みのレコードが存在したら
                {
                    // IsDeleted フラグを下ろす
                    // 更新時刻は更新しない
                    undelShelfContentStmt.setString(1, shelfName);
                    // Reviving resets _IsDeleted and _IsSynced but keeps the row's existing
                    // DateModified.
                    undelShelfContentStmt.setString(2, contentID);
                    
                    // 実行
                    undelShelfContentStmt.executeUpdate();
                }
                // カウントの結果を閉じる
                rs.close();
            }
            
            // Shelf の LastModified 更新
            String str = iso8601ExFormat(new Date());
            
            // LastModified is stamped after the loop, so it is never earlier than any DateModified
            // written in this batch.
            updateShelfStmt.setString(1, str);
            updateShelfStmt.setString(2, shelf.getID());
            
            // 実行
            updateShelfStmt.executeUpdate();
            
            // コミット
            conn.commit();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            conn.rollback();
            // 例外はスロー
            throw ex;
        }
        finally {
            // Restores auto-commit whether the commit or the rollback ran.
            conn.setAutoCommit(true);
        }
    }
    
    /**
     * Soft-removes the listed books from the shelf and stamps the shelf's LastModified in one
     * transaction with rollback on failure; an empty list still updates LastModified.
     */
    public void delContents(KoboShelf shelf, List<KoboContent> list) throws SQLException
    {
        if (conn == null) return;
        
        // ShelfContent テーブルのレコードを更新する SQL 実行。
        // 削除フラグを立てる。

         try {
            // オートコミットを切る
            conn.setAutoCommit(false);

            for (KoboContent content : list)
            {
                // SQL 実行のためにパラメータ設定
                delShelfContentStmt.setString(1, content.getContentID());
                // ContentID is bound first and ShelfName second to match this statement's WHERE
                // order.
                delShelfContentStmt.setString(2, shelf.getInternalName());
                // 実行
                delShelfContentStmt.executeUpdate();
            }
            
            // 本棚の最終更新日時 (LastModified 列) 更新。
            String str = iso8601ExFormat(new Date());
            
            updateShelfStmt.setString(1, str);
            updateShelfStmt.setString(2, shelf.getID());
            // 実行
            updateShelfStmt.executeUpdate();
            
            // コミット
            conn.commit();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(KoboDB.class.getName()).log(Level.SEVERE, null, ex);
            conn.rollback();
            // 例外はスロー
            throw ex;
        }
        finally {
            conn.setAutoCommit(true);
        }
    }
    
    public boolean isOpen()
    {
        // Reads conn directly, so it is already true during openDB before the open flag is raised,
        // and false again once close has run.
        return (conn != null);
    }
    
    /**
     * Returned as the read-only ObservableBooleanValue type, so callers can bind to it or listen
     * to it without being given a setter.
     */
    public ObservableBooleanValue openProperty()
    {
        return open;
    }
    
    // Kobo の DB で使われてる ISO 8601 形式日時化
    public String iso8601ExFormat(Date date)
    {
        // A new formatter per call means no SimpleDateFormat instance is shared between calls; the
        // pattern has no fraction, so a time of 12:00:05.750 UTC is written as T12:00:05Z.
        SimpleDateFormat sdfIso8601ExtendedFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Forcing UTC makes the literal Z suffix accurate; without it the local time would be
        // written under a Z label.
        sdfIso8601ExtendedFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        return sdfIso8601ExtendedFormatUtc.format(date);
    }
}
