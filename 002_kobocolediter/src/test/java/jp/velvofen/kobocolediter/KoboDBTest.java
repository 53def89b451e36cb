/*
 * Tests KoboDB against a new SQLite file in a temporary directory, built for each test from the
 * stub SQL script before the database is opened. The helpers write to the same file and read it
 * back through separate JDBC connections, for example to add a failing trigger or to read
 * Shelf.LastModified, and they turn the lists into strings that are easy to compare. The tests
 * cover listing, adding and reviving, flagging as deleted, rollback on a failed insert, and calls
 * made after close.
 */
package jp.velvofen.kobocolediter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * stubs/KoboReader.sql から作ったDBに対する KoboDB のテスト
 */
public class KoboDBTest
{
    @TempDir
    Path dir;
    private String file;
    /**
     * JUnit creates a new test instance for each test, so each test gets its own KoboDB.
     */
    private final KoboDB db = new KoboDB();

    @BeforeEach
    public void setUp() throws Exception
    {
        file = dir.resolve("KoboReader.sqlite").toString();
        // The script path is relative to the working directory and points at the stubs folder one
        // level above the module.
        sql(Files.readString(Path.of("../stubs/KoboReader.sql")));
        db.openDB(file);
    }

    @AfterEach
    public void tearDown()
    {
        db.close();
    }

    /**
     * DBを直接更新する（スクリプトは ; ごとに実行）
     */
    private void sql(String script) throws SQLException
    {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement stmt = conn.createStatement())
        {
            // Statements are split only at a semicolon followed by a line break, so the trigger
            // text "RAISE(ABORT, 'fail'); END" stays one statement because its semicolon has no
            // line break after it.
            for (String s : script.split(";\\s*\n"))
            {
                stmt.executeUpdate(s);
            }
        }
    }

    /**
     * Reads the shelf's LastModified value straight from the file, so tests can tell whether a
     * KoboDB write updated it.
     */
    private String lastModified(String id) throws SQLException
    {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
             PreparedStatement stmt = conn.prepareStatement("SELECT LastModified FROM Shelf WHERE Id=?"))
        {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            return rs.getString(1);
        }
    }

    private KoboShelf shelf(String name) throws SQLException
    {
        // get throws when no listed shelf has the name, which fails the calling test.
        return db.getShelfList().stream().filter(s -> s.getName().equals(name)).findFirst().get();
    }

    private KoboContent content(String contentID) throws SQLException
    {
        return db.getContentList().stream().filter(c -> c.getContentID().equals(contentID)).findFirst().get();
    }

    private static List<String> titles(List<KoboContent> list)
    {
        // Joins title and series number, giving for example "星の旅/1", or "海の歌/null" when there is
        // no number.
        return list.stream().map(c -> c.getTitle() + "/" + c.getSeriesNumber()).collect(Collectors.toList());
    }

    private static List<String> names(List<KoboShelf> list)
    {
        return list.stream().map(KoboShelf::getName).collect(Collectors.toList());
    }

    @Test
    public void openListsFilteredBooksAndLiveCollections() throws Exception
    {
        assertTrue(db.openProperty().get());
        // 記事・NumShortcovers 0・ContentType 6 以外は除かれ、タイトルなしはファイル名で表示
        assertEquals(List.of("mudai.epub/null", "星の旅/1", "星の旅/2", "海の歌/null"), titles(db.getContentList()));
        assertEquals(List.of("お気に入り", "読みかけ"), names(db.getShelfList()));
        KoboShelf shelf = shelf("お気に入り");
        // In the stub data, both the shelf's ID and its internal name equal its display name.
        assertEquals("お気に入り", shelf.getID());
        assertEquals("お気に入り", shelf.getInternalName());
    }

    @Test
    public void openFailingOnSchemaLeavesDBClosed() throws Exception
    {
        // ShelfContent などのテーブルがないファイルでは文の準備に失敗する
        assertThrows(SQLException.class, () -> db.openDB(dir.resolve("empty.sqlite").toString()));
        // After the failed open, the database is reported closed and the shelf list is null.
        assertFalse(db.isOpen());
        assertNull(db.getShelfList());
    }

    @Test
    public void selectedContentListShowsLiveLinksOfTheShelf() throws Exception
    {
        // Only the books that have live links to the shelf are listed; the shelf 読みかけ has none.
        assertEquals(List.of("星の旅/1", "海の歌/null"), titles(db.getSelectedContentList("お気に入り")));
        assertTrue(db.getSelectedContentList("読みかけ").isEmpty());
    }

    @Test
    public void addCollectionInsertsNewAndRevivesDeleted() throws Exception
    {
        db.addCollection("新刊");
        KoboShelf added = shelf("新刊");
        // A new collection takes its name as both its ID and its internal name.
        assertEquals("新刊", added.getID());
        assertEquals("新刊", added.getInternalName());

        // Adding 既読 makes it appear in the shelf list again, beside the existing shelves.
        db.addCollection("既読");
        assertEquals(List.of("お気に入り", "新刊", "既読", "読みかけ"), names(db.getShelfList()));
    }

    @Test
    public void delCollectionFlagsShelfAndShownLinks() throws Exception
    {
        KoboShelf shelf = shelf("お気に入り");
        // The shelf's currently shown links are passed in so that they are flagged along with the
        // shelf.
        db.delCollection(shelf, db.getSelectedContentList(shelf.getID()));
        assertEquals(List.of("読みかけ"), names(db.getShelfList()));
        assertTrue(db.getSelectedContentList("お気に入り").isEmpty());
    }

    @Test
    public void addContentsInsertsAndRevivesLinks() throws Exception
    {
        KoboShelf shelf = shelf("お気に入り");
        // The earlier timestamp is kept to show that adding links updates the shelf.
        String before = lastModified("お気に入り");
        // Adds hoshi2 and mudai, which are not linked yet, so afterwards all four listed books are
        // on the shelf.
        db.addContents(shelf, List.of(content("file:///mnt/onboard/books/hoshi2.epub"),
                content("file:///mnt/onboard/books/mudai.epub")));
        assertEquals(List.of("mudai.epub/null", "星の旅/1", "星の旅/2", "海の歌/null"),
                titles(db.getSelectedContentList("お気に入り")));
        assertNotEquals(before, lastModified("お気に入り"));
    }

    @Test
    public void addContentsRollsBackWhenOneLinkFails() throws Exception
    {
        // The trigger aborts any insert whose ContentID ends in umi.epub, so the second link fails
        // after the first has been written.
        sql("CREATE TRIGGER fail BEFORE INSERT ON ShelfContent WHEN NEW.ContentID LIKE '%umi.epub' BEGIN SELECT RAISE(ABORT, 'fail'); END");
        String before = lastModified("読みかけ");
        assertThrows(SQLException.class, () -> db.addContents(shelf("読みかけ"),
                List.of(content("file:///mnt/onboard/books/hoshi1.epub"), content("file:///mnt/onboard/books/umi.epub"))));
        // The hoshi1 link is gone as well and LastModified is unchanged, which shows that the
        // whole call was rolled back.
        assertTrue(db.getSelectedContentList("読みかけ").isEmpty());
        assertEquals(before, lastModified("読みかけ"));
    }

    @Test
    public void delContentsFlagsOnlyChosenLinks() throws Exception
    {
        KoboShelf shelf = shelf("お気に入り");
        String before = lastModified("お気に入り");
        // Only hoshi1 is flagged, so umi stays on the shelf.
        db.delContents(shelf, List.of(content("file:///mnt/onboard/books/hoshi1.epub")));
        assertEquals(List.of("海の歌/null"), titles(db.getSelectedContentList("お気に入り")));
        assertNotEquals(before, lastModified("お気に入り"));
    }

    @Test
    public void closeEndsEveryCall() throws Exception
    {
        // After close, openProperty is false and every list getter returns null.
        db.close();
        assertFalse(db.openProperty().get());
        assertNull(db.getContentList());
        assertNull(db.getShelfList());
        assertNull(db.getSelectedContentList("お気に入り"));
    }
}
