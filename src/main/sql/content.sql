-- Content database (assets/databases/content.db), built with: sqlite3 content.db < content.sql
-- Read-only game content. user_version must equal Config.content_db_version, or the app
-- recopies the file on every start.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Pack types (categories). PRIORITY_LOCALES: "locale[:priority],..." (wildcards * and ll_*, *_CC).
-- A type is locked until the player has UNLOCK_SCORE solved logos (and none in the type).
CREATE TABLE TYPES (
    TID INTEGER NOT NULL, LANG TEXT NOT NULL, NAME TEXT, FULL_NAME TEXT, FULL_NAME_P TEXT,
    PRIORITY_LOCALES TEXT, COLOR TEXT, IMAGE TEXT NOT NULL, ENABLED TEXT NOT NULL, OPTIONS TEXT,
    `ORDER` INTEGER, UNLOCK_SCORE INTEGER DEFAULT 0, UNLOCK_TID INTEGER DEFAULT 0,
    UNLOCK_PACKS_COMPLETE INTEGER DEFAULT 0, PRIMARY KEY (TID, LANG));
INSERT INTO TYPES VALUES
 (1, 'en', 'Brands', 'Brand logos', 'Brand logos', '*:1', '#2E7D32', 'brands.png', 'y', '', 1, 0, 0, 0),
 (2, 'en', 'Cars', 'Car logos', 'Car logos', 'en_*:1,*:2', '#1565C0', 'cars.png', 'y', '', 2, 0, 0, 0),
 (3, 'en', 'Puzzles', 'Scrambled logos', 'Scrambled logos', '*:3', '#6A1B9A', 'puzzles.png', 'y', '{"scrambled":1}', 3, 6, 0, 0),
 (1, 'de', 'Marken', 'Markenlogos', 'Markenlogos', '*:1', '#2E7D32', 'brands.png', 'y', '', 1, 0, 0, 0),
 (2, 'de', 'Autos', 'Autologos', 'Autologos', 'en_*:1,*:2', '#1565C0', 'cars.png', 'y', '', 2, 0, 0, 0);

-- Packs. UNLOCK_SCORE: correct answers needed in the whole type. UNLOCK_LEVEL holds a score that
-- maps to a player level through LEVELS. Both 0: open from the start. IS_NEW: new in this
-- content release (shown as new for 7 days after the content arrives). "Pack N" names are shown
-- through the localized pack title. A locked pack shows open once a pack below it has answers
-- (PackListAdapter), so the packs of a type are ordered by what unlocks them, open ones first.
CREATE TABLE PACKS (
    PID INTEGER NOT NULL, LANG TEXT NOT NULL, TID INTEGER NOT NULL, NAME TEXT NOT NULL,
    LOGOS_COUNT INTEGER NOT NULL, `ORDER` INTEGER NOT NULL, UNLOCK_SCORE INTEGER NOT NULL DEFAULT 0,
    UNLOCK_LEVEL INTEGER NOT NULL DEFAULT 0, IMAGE TEXT NOT NULL, ENABLED TEXT NOT NULL DEFAULT 'y',
    OPTIONS TEXT NOT NULL DEFAULT '', IS_NEW INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (PID, LANG));
INSERT INTO PACKS VALUES
 (1, 'en', 1, 'Pack 1', 3, 1, 0, 0, 'pack1.png', 'y', '', 0),   -- open from the start
 (2, 'en', 1, 'Pack 2', 3, 3, 2, 0, 'pack2.png', 'y', '', 0),   -- unlocked by 2 answers in Brands
 (3, 'en', 1, 'Pack 3', 3, 4, 0, 5, 'pack3.png', 'y', '', 0),   -- unlocked by level 2 (score 5)
 (4, 'en', 1, 'Classics', 3, 5, 8, 10, 'pack4.png', 'y', '', 0), -- 8 answers or level 3 (score 10)
 (5, 'en', 1, 'Fresh', 2, 2, 0, 0, 'pack5.png', 'y', '', 1),     -- new
 (6, 'en', 1, 'Hidden', 2, 6, 0, 0, 'pack6.png', 'n', '', 0),    -- disabled: never listed
 (7, 'en', 1, 'Collection', 100, 7, 12, 0, 'pack7.png', 'y', '', 0), -- 12 answers; 100 logos
 (11, 'en', 2, 'Pack 1', 3, 1, 0, 0, 'cars1.png', 'y', '', 0),
 (12, 'en', 2, 'Pack 2', 2, 2, 3, 0, 'cars2.png', 'y', '', 0),
 (21, 'en', 3, 'Pack 1', 2, 1, 0, 0, 'puzzles1.png', 'y', '{"scrambled":1}', 0),
 (4, 'de', 1, 'Klassiker', 3, 5, 8, 10, '', 'y', '', 0),
 (5, 'de', 1, 'Frisch', 2, 2, 0, 0, '', 'y', '', 0);

-- Logos. NAME is the answer; OPTIONS are the wrong answers offered in multiple choice mode ("|").
-- IMAGE_CREDITS: JSON array of {"author","license","url"}. PID 9999 = Config.daily_puzzle_pid.
CREATE TABLE LOGOS (
    LID INTEGER PRIMARY KEY, PID INTEGER NOT NULL, CID INTEGER NOT NULL, `ORDER` INTEGER NOT NULL,
    NAME TEXT NOT NULL, IMAGE TEXT NOT NULL, ANSWER_IMAGE TEXT, QUESTION TEXT, WIKI TEXT, LINK TEXT,
    RATING INTEGER DEFAULT 1, IMAGE_CREDITS TEXT, OPTIONS TEXT);
INSERT INTO LOGOS VALUES
 (101, 1, 1, 1, 'Acme', 'acme.png', 'acme_a.png', '', 'Acme makes everything.', 'https://example.com/acme', 1, '[{"author":"Studio One","license":"CC BY 4.0","url":"https://example.com/credits/acme"}]', 'Apex|Astra|Arco'),
 (102, 1, 2, 2, 'Globex', 'globex.png', '', 'Which company is it?', 'Globex sells globes.', '', 1, '', 'Globus|Galaxy|Glow'),
 (103, 1, 1, 3, 'Initech', 'initech.png', '', '', '', '', 2, '', 'Intel Tech|Initio|Inertia'),
 (201, 2, 3, 1, 'Hooli', 'hooli.png', '', '', '', '', 1, '', 'Hula|Holo|Hoopla'),
 (202, 2, 4, 2, 'Vandelay', 'vandelay.png', '', '', 'Importer and exporter.', '', 2, '', 'Vanderbilt|Valley|Vantage'),
 (203, 2, 2, 3, 'Soylent', 'soylent.png', '', '', '', '', 3, '', 'Solent|Soya|Solvent'),
 (301, 3, 1, 1, 'Umbrella', 'umbrella.png', '', '', '', '', 1, '', 'Parasol|Umbra|Canopy'),
 (302, 3, 2, 2, 'Wonka', 'wonka.png', '', '', '', '', 2, '', 'Wanko|Wonder|Winka'),
 (303, 3, 4, 3, 'Stark', 'stark.png', '', '', '', '', 3, '', 'Stork|Spark|Stack'),
 (401, 4, 1, 1, 'Cyberdyne', 'cyberdyne.png', '', '', '', '', 2, '', 'Cybertron|Dyna|Cypher'),
 (402, 4, 4, 2, 'Tyrell', 'tyrell.png', '', '', '', '', 3, '', 'Tyrol|Terrel|Tyre'),
 (403, 4, 2, 3, 'Oscorp', 'oscorp.png', '', '', '', '', 3, '', 'Oscar|Orcorp|Ozcorp'),
 (501, 5, 1, 1, 'Hydra', 'hydra.png', '', '', '', '', 1, '', 'Hydro|Hybrid|Hyde'),
 (502, 5, 2, 2, 'Krusty', 'krusty.png', '', '', '', '', 1, '', 'Crusty|Krispy|Kristy'),
 (601, 6, 1, 1, 'Nakatomi', 'nakatomi.png', '', '', '', '', 1, '', 'Nakamura|Natomi|Nokia'),
 (602, 6, 1, 2, 'Weyland', 'weyland.png', '', '', '', '', 1, '', 'Wayland|Weylan|Highland'),
 (1101, 11, 3, 1, 'Roadster', 'roadster.png', '', '', '', '', 1, '', 'Rover|Rodeo|Ranger'),
 (1102, 11, 3, 2, 'Speedo', 'speedo.png', '', '', '', '', 1, '', 'Speeder|Sedo|Spider'),
 (1103, 11, 3, 3, 'Motorix', 'motorix.png', '', '', '', '', 2, '', 'Motorex|Matrix|Motion'),
 (1201, 12, 3, 1, 'Autozen', 'autozen.png', '', '', '', '', 2, '', 'Autozone|Auto Zeta|Zenauto'),
 (1202, 12, 3, 2, 'Carvex', 'carvex.png', '', '', '', '', 3, '', 'Corvex|Carvey|Cortex'),
 (2101, 21, 1, 1, 'Pixelon', 'pixelon.png', '', '', '', '', 2, '', 'Pixar|Pylon|Pixie'),
 (2102, 21, 2, 2, 'Zorbit', 'zorbit.png', '', '', '', '', 2, '', 'Orbit|Zorba|Zeroed'),
 (9901, 9999, 1, 1, 'Dunder', 'dunder.png', '', '', '', '', 1, '', 'Thunder|Dander|Wonder'),
 (9902, 9999, 2, 2, 'Bluth', 'bluth.png', '', '', '', '', 1, '', 'Blush|Booth|Bluto'),
 (9903, 9999, 4, 3, 'Sterling', 'sterling.png', '', '', '', '', 1, '', 'Stirling|Starling|Sterile');

-- Pack 7: one hundred numbered marques sharing one image.
INSERT INTO LOGOS (LID, PID, CID, `ORDER`, NAME, IMAGE, ANSWER_IMAGE, QUESTION, WIKI, LINK, RATING, IMAGE_CREDITS, OPTIONS)
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 100)
SELECT 700 + i, 7, 1 + i % 4, i, 'Marque ' || i, 'marque.png', '', '', '', '', 1 + i % 3, '',
       'Marque ' || (i + 100) || '|Marque ' || (i + 200) || '|Marque ' || (i + 300) FROM n;

-- Clues: two texts per logo shown by the clue buttons; NULL where a logo has none.
ALTER TABLE LOGOS ADD COLUMN CLUE1 TEXT;
ALTER TABLE LOGOS ADD COLUMN CLUE2 TEXT;
UPDATE LOGOS SET CLUE1 = 'It makes everything a cartoon coyote ever ordered.', CLUE2 = 'Its name means the highest point.' WHERE LID = 101;
UPDATE LOGOS SET CLUE1 = 'A company from a cartoon about a family in Springfield.' WHERE LID = 102;
UPDATE LOGOS SET CLUE1 = 'Its office has a red stapler.', CLUE2 = 'TPS reports are filed here.' WHERE LID = 103;
UPDATE LOGOS SET CLUE1 = 'A tech giant from a show about a startup.' WHERE LID = 201;

-- Daily puzzles in day order.
CREATE TABLE DAILY (DAY INTEGER PRIMARY KEY, LID INTEGER NOT NULL);
INSERT INTO DAILY VALUES (1, 9901), (2, 9902), (3, 9903);

-- Logo categories (sectors), per language.
CREATE TABLE CATEGORIES (CID INTEGER NOT NULL, LANG TEXT NOT NULL, NAME TEXT NOT NULL, PRIMARY KEY (CID, LANG));
INSERT INTO CATEGORIES VALUES
 (1, 'en', 'Technology'), (2, 'en', 'Food'), (3, 'en', 'Automotive'), (4, 'en', 'Industry'),
 (1, 'de', 'Technik'), (2, 'de', 'Essen'), (3, 'de', 'Auto'), (4, 'de', 'Industrie');

-- Player levels: a level is reached at UNLOCK_SCORE solved logos. Contiguous from 1, level 1 at 0.
CREATE TABLE LEVELS (LID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, UNLOCK_SCORE INTEGER NOT NULL);
INSERT INTO LEVELS VALUES (1, 'Beginner', 0), (2, 'Amateur', 5), (3, 'Skilled', 10), (4, 'Expert', 20), (5, 'Master', 40);

-- How many players have ANSWERS solved logos in a type (for the percentile and rank texts).
CREATE TABLE TYPE_STATS (TID INTEGER NOT NULL, ANSWERS INTEGER NOT NULL, PLAYERS INTEGER NOT NULL, PRIMARY KEY (TID, ANSWERS));
INSERT INTO TYPE_STATS VALUES (1, 0, 400), (1, 2, 300), (1, 5, 200), (1, 10, 80), (1, 14, 20),
 (2, 0, 500), (2, 3, 150), (2, 5, 50);
