-- 電子書籍リーダーのデータベース KoboReader.sqlite の代わり（スタブ）。
-- 本物は端末だけが作るので、KoboDB・KoboContent・KoboShelf が読み書きする列だけを持つ
-- テーブルと、各フィルタを試す数行を入れている。フラグは文字列 'true' / 'false'。
-- 作り方: sqlite3 KoboReader.sqlite < stubs/KoboReader.sql

CREATE TABLE content (
    ContentID TEXT PRIMARY KEY,
    ContentType TEXT,
    Title TEXT,
    Attribution TEXT,
    Publisher TEXT,
    Series TEXT,
    Subtitle TEXT,
    MimeType TEXT,
    SeriesNumber TEXT,
    NumShortcovers INTEGER
);

CREATE TABLE Shelf (
    Id TEXT PRIMARY KEY,
    InternalName TEXT,
    Name TEXT,
    Type TEXT,
    _IsDeleted TEXT,
    _IsVisible TEXT,
    _IsSynced TEXT,
    CreationDate TEXT,
    LastModified TEXT
);

CREATE TABLE ShelfContent (
    ShelfName TEXT,
    ContentID TEXT,
    _IsDeleted TEXT,
    _IsSynced TEXT,
    DateModified TEXT,
    PRIMARY KEY (ShelfName, ContentID)
);

INSERT INTO content VALUES ('file:///mnt/onboard/books/hoshi2.epub', '6', '星の旅', '山田太郎', '青空出版', '星の旅', '下', 'application/epub+zip', '2', 12);
INSERT INTO content VALUES ('file:///mnt/onboard/books/hoshi1.epub', '6', '星の旅', '山田太郎', '青空出版', '星の旅', '上', 'application/epub+zip', '1', 10);
INSERT INTO content VALUES ('file:///mnt/onboard/books/umi.epub', '6', '海の歌', '佐藤花子', '波書房', NULL, NULL, 'application/epub+zip', NULL, 8);
INSERT INTO content VALUES ('file:///mnt/onboard/books/mudai.epub', '6', NULL, NULL, NULL, NULL, NULL, 'application/epub+zip', NULL, 3);
INSERT INTO content VALUES ('pocket-article-1', '6', 'あとで読む記事', NULL, NULL, NULL, NULL, 'application/x-kobo-html+pocket', NULL, 1);
INSERT INTO content VALUES ('file:///mnt/onboard/books/kara.epub', '6', '空の本', NULL, NULL, NULL, NULL, 'application/epub+zip', NULL, 0);
INSERT INTO content VALUES ('file:///mnt/onboard/books/umi.epub#chapter1', '9', '第一章', NULL, NULL, NULL, NULL, 'application/xhtml+xml', NULL, 0);

INSERT INTO Shelf VALUES ('お気に入り', 'お気に入り', 'お気に入り', NULL, 'false', 'true', 'true', '2026-01-10T09:00:00Z', '2026-01-10T09:00:00Z');
INSERT INTO Shelf VALUES ('読みかけ', '読みかけ', '読みかけ', NULL, 'false', 'true', 'true', '2026-02-01T12:00:00Z', '2026-02-01T12:00:00Z');
INSERT INTO Shelf VALUES ('既読', '既読', '既読', NULL, 'true', 'true', 'true', '2025-12-24T08:00:00Z', '2026-01-05T08:00:00Z');

INSERT INTO ShelfContent VALUES ('お気に入り', 'file:///mnt/onboard/books/hoshi1.epub', 'false', 'true', '2026-01-10T09:00:00Z');
INSERT INTO ShelfContent VALUES ('お気に入り', 'file:///mnt/onboard/books/umi.epub', 'false', 'true', '2026-01-10T09:00:00Z');
INSERT INTO ShelfContent VALUES ('お気に入り', 'file:///mnt/onboard/books/mudai.epub', 'true', 'true', '2026-01-10T09:00:00Z');
INSERT INTO ShelfContent VALUES ('既読', 'file:///mnt/onboard/books/hoshi2.epub', 'true', 'true', '2026-01-05T08:00:00Z');
