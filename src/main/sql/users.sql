-- Users database (assets/databases/users.db), built with: sqlite3 users.db < users.sql
-- The player's own legacy data (progress itself lives in the synced game data); copied only when
-- absent. user_version = Config.users_db_version (3), so
-- the schema below is the final one and no upgrade step runs.
PRAGMA user_version = 3;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Hints and clues used per logo (CLUES added in version 2).
CREATE TABLE HINTS (LID INTEGER PRIMARY KEY, HINTS INTEGER NOT NULL DEFAULT 0, CLUES INTEGER);

-- Google accounts linked to a user (version 3).
CREATE TABLE `USERS_GOOGLE` (`UID` INTEGER NOT NULL,`GUID` TEXT NOT NULL,PRIMARY KEY(UID,GUID));
