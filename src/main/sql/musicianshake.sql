-- Source of the asset musicianshake.sqlite:  sqlite3 musicianshake.sqlite < musicianshake.sql
-- Tables and columns are the ones DataBaseHelper reads and writes.

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Tips: place is the screen key, code the language, random_no the tip number
-- (getDataFromHelpList(place, no) for the loading screen).
CREATE TABLE helplist (
	place TEXT,
	code TEXT,
	random_no INTEGER,
	content TEXT
);
INSERT INTO helplist VALUES ('playlist', 'en', 1, 'Tap a song to see its details, then choose a difficulty and press Play.');
INSERT INTO helplist VALUES ('playlist', 'en', 2, 'Open the side menu to change speed, mirror and hidden before you play.');
INSERT INTO helplist VALUES ('playlist', 'en', 3, 'Use a card from your deck to get a bonus on the next play.');
INSERT INTO helplist VALUES ('playlist', 'ko', 1, '곡을 눌러 상세 정보를 보고, 난이도를 고른 뒤 Play를 누르세요.');
INSERT INTO helplist VALUES ('playlist', 'ko', 2, '사이드 메뉴에서 속도, 미러, 히든을 바꿀 수 있습니다.');
INSERT INTO helplist VALUES ('playlist', 'ko', 3, '덱의 카드를 사용하면 다음 플레이에서 보너스를 받습니다.');
INSERT INTO helplist VALUES ('loading', 'en', 1, 'Hit the notes when they reach the line.');
INSERT INTO helplist VALUES ('loading', 'en', 2, 'Long notes must be held until they end.');
INSERT INTO helplist VALUES ('loading', 'en', 3, 'Keep a combo going to fill the fever gauge.');
INSERT INTO helplist VALUES ('loading', 'ko', 1, '노트가 판정선에 닿을 때 터치하세요.');
INSERT INTO helplist VALUES ('loading', 'ko', 2, '롱 노트는 끝날 때까지 누르고 있어야 합니다.');
INSERT INTO helplist VALUES ('loading', 'ko', 3, '콤보를 이어가면 피버 게이지가 찹니다.');

-- Albums: cover minus its extension names a drawable; title_no is the title track of track_db.
CREATE TABLE album_db (
	mscode TEXT,
	album TEXT,
	cover TEXT,
	born TEXT,
	itunes TEXT,
	title_no INTEGER,
	genre TEXT,
	descript TEXT
);
INSERT INTO album_db VALUES ('BBN', 'First Light', 'bb_img_cover_01.png', '2010.03.15', 'http://itunes.example/album/first-light', 1, 'Dance', 'Debut album.');
INSERT INTO album_db VALUES ('BBN', 'Night Drive', 'bb_img_cover_02.png', '2011.02.24', 'http://itunes.example/album/night-drive', 2, 'Pop', 'Second studio album.');
INSERT INTO album_db VALUES ('BBN', 'Echoes', 'bb_img_cover_03.png', '2012.02.29', 'http://itunes.example/album/echoes', 1, 'Hip hop', 'Mini album.');

CREATE TABLE track_db (
	mscode TEXT,
	album TEXT,
	track INTEGER,
	title TEXT,
	playtime TEXT
);
INSERT INTO track_db VALUES ('BBN', 'First Light', 1, 'Sunrise', '3:32');
INSERT INTO track_db VALUES ('BBN', 'First Light', 2, 'Paper Planes', '3:48');
INSERT INTO track_db VALUES ('BBN', 'First Light', 3, 'Open Road', '4:05');
INSERT INTO track_db VALUES ('BBN', 'Night Drive', 1, 'Intro', '1:12');
INSERT INTO track_db VALUES ('BBN', 'Night Drive', 2, 'Neon Lights', '3:41');
INSERT INTO track_db VALUES ('BBN', 'Night Drive', 3, 'Highway', '3:55');
INSERT INTO track_db VALUES ('BBN', 'Night Drive', 4, 'Last Exit', '4:20');
INSERT INTO track_db VALUES ('BBN', 'Echoes', 1, 'Echo', '3:27');
INSERT INTO track_db VALUES ('BBN', 'Echoes', 2, 'Silent Room', '3:39');

-- Best scores, written by setDataFromResult; score INTEGER so "order by score desc" is numeric.
CREATE TABLE recently_play (
	mscode TEXT,
	trackuid TEXT,
	difficulty INTEGER,
	score INTEGER,
	accomplish INTEGER,
	useitem TEXT,
	noteSelect INTEGER
);

-- Cached song list: json is encoded by DataBaseHelper.cryptoCode.
CREATE TABLE playlist2 (
	no INTEGER PRIMARY KEY AUTOINCREMENT,
	json BLOB,
	lasttime INTEGER
);
