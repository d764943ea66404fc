-- game service: the music that flash music offers (FlashHandle) and GenerateMusicListXML lists; filled by hand
CREATE TABLE IF NOT EXISTS T_MUSIC_GROUP (
  GROUPID INT PRIMARY KEY,
  NAME VARCHAR(100) NOT NULL
);

-- SONG_FILENAME, LRC_FILENAME: the song and its lyrics on the music host
CREATE TABLE IF NOT EXISTS T_MUSIC (
  MUSICID INT PRIMARY KEY,
  GROUPID INT,
  TITLE VARCHAR(200) NOT NULL,
  SINGER VARCHAR(100),
  SONG_FILENAME VARCHAR(200),
  LRC_FILENAME VARCHAR(200)
);

-- the keyword is passed twice: a song whose title or singer holds it
MERGE INTO TI_SQL (SQLNAME, SQLTEXT, SQLMEMO) KEY (SQLNAME) VALUES
('QRY_MUSIC', 'SELECT SINGER, TITLE FROM T_MUSIC WHERE TITLE LIKE ''%''||?||''%'' OR SINGER LIKE ''%''||?||''%'' ORDER BY MUSICID', '按歌名或歌手查歌曲');
