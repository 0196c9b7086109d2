-- Schema of assets/database.sqlite, the app's bundled database that SpSqliteManager copies into
-- app storage; made once with: sqlite3 assets/database.sqlite < database.sql
-- "Device Info": one row that SpDeviceTables.loadDeviceTable(35, ...) fills, a column for each
-- device info id and each id whose value the engine gives.
CREATE TABLE "Device Info" (UID TEXT, PrirevoPlatform TEXT, PrirevoPlatformID TEXT,
  PrirevoSubPlatform TEXT, PrirevoSubPlatformID TEXT, DeviceScreenWidth TEXT,
  DeviceScreenHeight TEXT, DeviceIMEI TEXT, GpsStatus TEXT, GpsLatitude TEXT, GpsLongitude TEXT,
  DeviceCellID TEXT, DeviceCurrentDate TEXT, RoamingStatus TEXT, CarrierNames TEXT, MCC TEXT,
  MNC TEXT, SMSServiceCenter TEXT, DeviceOS TEXT, DeviceOSVersion TEXT, TouchScreenSupport TEXT,
  LAC TEXT, DeviceIMSI TEXT, MacID TEXT, IMSI TEXT, HasMenuKey TEXT, SMSHandlingCapability TEXT,
  BrandName TEXT, BrandModel TEXT, FirmwareVersion TEXT, ModifiedOS TEXT, AppID TEXT,
  PrirevoAppName TEXT, PrirevoUID TEXT, PrirevoAppVersion TEXT);
-- "Device Images": the image gallery that loadDeviceTable(24, ...) writes, its table's columns.
CREATE TABLE "Device Images" (ID INTEGER, Type TEXT, FileName TEXT, File TEXT, DataTime TEXT,
  Size INTEGER);
