-- The seed database that RosterDatabaseAdapter copies from the asset "airdb" (the build makes it from this file).
CREATE TABLE airport (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, iata_code TEXT, icao_code TEXT, name TEXT, city TEXT,
  city_phcode TEXT, country TEXT, country_abbr TEXT, country_phcode TEXT, country_code TEXT, longitude TEXT, latitude TEXT,
  altitude TEXT, utc_offset TEXT, dst TEXT, timezone TEXT);
CREATE TABLE airline (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, iata TEXT, icao TEXT, country TEXT);
CREATE TABLE country (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, iataCode TEXT, phone_code TEXT);

INSERT INTO country (name, iataCode, phone_code) VALUES
 ('United Arab Emirates', 'AE', '971'), ('Qatar', 'QA', '974'), ('Saudi Arabia', 'SA', '966'), ('India', 'IN', '91'),
 ('United Kingdom', 'GB', '44'), ('United States', 'US', '1'), ('Singapore', 'SG', '65'), ('Thailand', 'TH', '66'),
 ('Malaysia', 'MY', '60'), ('Ireland', 'IE', '353'), ('Spain', 'ES', '34'), ('France', 'FR', '33'), ('Germany', 'DE', '49'),
 ('Australia', 'AU', '61'), ('Japan', 'JP', '81'), ('Hong Kong', 'HK', '852'), ('Egypt', 'EG', '20'), ('Oman', 'OM', '968');

INSERT INTO airport (iata_code, icao_code, name, city, city_phcode, country, country_abbr, country_phcode, country_code, longitude, latitude, altitude, utc_offset, dst, timezone) VALUES
 ('DXB', 'OMDB', 'Dubai International', 'Dubai', '4', 'United Arab Emirates', 'AE', '971', 'AE', '55.3644', '25.2528', '62', '4', 'N', 'Asia/Dubai'),
 ('AUH', 'OMAA', 'Abu Dhabi International', 'Abu Dhabi', '2', 'United Arab Emirates', 'AE', '971', 'AE', '54.6511', '24.4330', '88', '4', 'N', 'Asia/Dubai'),
 ('DOH', 'OTHH', 'Hamad International', 'Doha', '', 'Qatar', 'QA', '974', 'QA', '51.6081', '25.2731', '13', '3', 'N', 'Asia/Qatar'),
 ('RUH', 'OERK', 'King Khalid International', 'Riyadh', '11', 'Saudi Arabia', 'SA', '966', 'SA', '46.6988', '24.9576', '2049', '3', 'N', 'Asia/Riyadh'),
 ('JED', 'OEJN', 'King Abdulaziz International', 'Jeddah', '12', 'Saudi Arabia', 'SA', '966', 'SA', '39.1565', '21.6796', '48', '3', 'N', 'Asia/Riyadh'),
 ('MCT', 'OOMS', 'Muscat International', 'Muscat', '', 'Oman', 'OM', '968', 'OM', '58.2844', '23.5933', '48', '4', 'N', 'Asia/Muscat'),
 ('BOM', 'VABB', 'Chhatrapati Shivaji International', 'Mumbai', '22', 'India', 'IN', '91', 'IN', '72.8679', '19.0887', '39', '5.5', 'N', 'Asia/Kolkata'),
 ('DEL', 'VIDP', 'Indira Gandhi International', 'Delhi', '11', 'India', 'IN', '91', 'IN', '77.1031', '28.5665', '777', '5.5', 'N', 'Asia/Kolkata'),
 ('LHR', 'EGLL', 'Heathrow', 'London', '20', 'United Kingdom', 'GB', '44', 'GB', '-0.4619', '51.4706', '83', '0', 'E', 'Europe/London'),
 ('DUB', 'EIDW', 'Dublin', 'Dublin', '1', 'Ireland', 'IE', '353', 'IE', '-6.2701', '53.4213', '242', '0', 'E', 'Europe/Dublin'),
 ('STN', 'EGSS', 'Stansted', 'London', '20', 'United Kingdom', 'GB', '44', 'GB', '0.2350', '51.8850', '348', '0', 'E', 'Europe/London'),
 ('MAD', 'LEMD', 'Barajas', 'Madrid', '91', 'Spain', 'ES', '34', 'ES', '-3.5676', '40.4719', '1998', '1', 'E', 'Europe/Madrid'),
 ('CDG', 'LFPG', 'Charles de Gaulle', 'Paris', '1', 'France', 'FR', '33', 'FR', '2.5500', '49.0097', '392', '1', 'E', 'Europe/Paris'),
 ('FRA', 'EDDF', 'Frankfurt am Main', 'Frankfurt', '69', 'Germany', 'DE', '49', 'DE', '8.5706', '50.0333', '364', '1', 'E', 'Europe/Berlin'),
 ('JFK', 'KJFK', 'John F Kennedy International', 'New York', '718', 'United States', 'US', '1', 'US', '-73.7789', '40.6398', '13', '-5', 'A', 'America/New_York'),
 ('ORD', 'KORD', 'O''Hare International', 'Chicago', '773', 'United States', 'US', '1', 'US', '-87.9048', '41.9786', '672', '-6', 'A', 'America/Chicago'),
 ('DFW', 'KDFW', 'Dallas Fort Worth International', 'Dallas', '972', 'United States', 'US', '1', 'US', '-97.0380', '32.8968', '607', '-6', 'A', 'America/Chicago'),
 ('LAX', 'KLAX', 'Los Angeles International', 'Los Angeles', '310', 'United States', 'US', '1', 'US', '-118.4081', '33.9425', '126', '-8', 'A', 'America/Los_Angeles'),
 ('ATL', 'KATL', 'Hartsfield Jackson Atlanta International', 'Atlanta', '404', 'United States', 'US', '1', 'US', '-84.4281', '33.6367', '1026', '-5', 'A', 'America/New_York'),
 ('MIA', 'KMIA', 'Miami International', 'Miami', '305', 'United States', 'US', '1', 'US', '-80.2906', '25.7932', '8', '-5', 'A', 'America/New_York'),
 ('SIN', 'WSSS', 'Changi', 'Singapore', '', 'Singapore', 'SG', '65', 'SG', '103.9940', '1.3502', '22', '8', 'N', 'Asia/Singapore'),
 ('BKK', 'VTBS', 'Suvarnabhumi', 'Bangkok', '2', 'Thailand', 'TH', '66', 'TH', '100.7470', '13.6811', '5', '7', 'N', 'Asia/Bangkok'),
 ('KUL', 'WMKK', 'Kuala Lumpur International', 'Kuala Lumpur', '3', 'Malaysia', 'MY', '60', 'MY', '101.7100', '2.7456', '69', '8', 'N', 'Asia/Kuala_Lumpur'),
 ('SYD', 'YSSY', 'Kingsford Smith', 'Sydney', '2', 'Australia', 'AU', '61', 'AU', '151.1772', '-33.9461', '21', '10', 'O', 'Australia/Sydney'),
 ('NRT', 'RJAA', 'Narita International', 'Tokyo', '3', 'Japan', 'JP', '81', 'JP', '140.3864', '35.7647', '141', '9', 'N', 'Asia/Tokyo'),
 ('HKG', 'VHHH', 'Hong Kong International', 'Hong Kong', '', 'Hong Kong', 'HK', '852', 'HK', '113.9150', '22.3089', '28', '8', 'N', 'Asia/Hong_Kong'),
 ('CAI', 'HECA', 'Cairo International', 'Cairo', '2', 'Egypt', 'EG', '20', 'EG', '31.4056', '30.1219', '382', '2', 'N', 'Africa/Cairo');

INSERT INTO airline (name, iata, icao, country) VALUES
 ('Emirates', 'EK', 'UAE', 'AE'), ('Etihad Airways', 'EY', 'ETD', 'AE'), ('Qatar Airways', 'QR', 'QTR', 'QA'),
 ('Saudia', 'SV', 'SVA', 'SA'), ('Air India', 'AI', 'AIC', 'IN'), ('IndiGo', '6E', 'IGO', 'IN'),
 ('Ryanair', 'FR', 'RYR', 'IE'), ('Malaysia Airlines', 'MH', 'MAS', 'MY'), ('Singapore Airlines', 'SQ', 'SIA', 'SG'),
 ('British Airways', 'BA', 'BAW', 'GB'), ('Oman Air', 'WY', 'OMA', 'OM'),
 ('FLICA (crew portal)', 'FLICA', 'FLICA', 'US'), ('AIMS (crew portal)', 'AIMS', 'AIMS', '');

-- CWP airlines whose roster date format and time type differ from the default.
INSERT INTO airline (name, iata, icao, country) VALUES
 ('Jetstar Airways', 'JQ', 'JST', 'AU'), ('XL Airways France', 'SE', 'XLF', 'FR');
