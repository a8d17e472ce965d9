-- Tables of the app's database (velbetra.db) that the start screen and the sync path use.
-- A Full sync creates them after ResetDatabase; each statement ends with ';' at the end of a line.

-- Stored methods: the SQL the app runs by name, and the description of their columns.
CREATE TABLE SQLQuery (
  SelectId VARCHAR(100) NOT NULL PRIMARY KEY,
  SelectStmt TEXT
);
CREATE TABLE SQLQueryColumn (
  SelectId VARCHAR(100) NOT NULL,
  Name VARCHAR(100) NOT NULL,
  Action VARCHAR(250),
  EditMode INTEGER,
  EditorMethod VARCHAR(100),
  EditorObject VARCHAR(100),
  EditorParam VARCHAR(250),
  EditorType VARCHAR(50),
  HdrText VARCHAR(250),
  HorizontalAlignment INTEGER,
  IsHidden INTEGER,
  IsKeyColumn INTEGER,
  RowIndex INTEGER,
  Rules VARCHAR(1000),
  Style VARCHAR(250),
  Type VARCHAR(50),
  ViewOrder INTEGER,
  Width INTEGER,
  WidthPercent INTEGER,
  PRIMARY KEY (SelectId, Name)
);
-- Values for {Name} in stored methods.
CREATE TABLE tmpInputPars (
  Name VARCHAR(100) NOT NULL,
  Value VARCHAR(1000)
);

-- One row: the agent and the settings the server gives the device.
CREATE TABLE Pars (
  PersonId INTEGER,
  PersonName VARCHAR(100),
  PPCWorkPlaceId INTEGER,
  LanguageCode VARCHAR(10),
  SaveLocation INTEGER,
  GetLocationPeriod INTEGER,
  TrackLocationTimeout INTEGER,
  SendLocationPeriod INTEGER,
  PacketsInSendBatch INTEGER,
  TrackLocationAccuracy INTEGER,
  GetLocationDistance INTEGER,
  CalcRouteEnable INTEGER,
  UseOldRouteForms INTEGER,
  UsePasswordProtection INTEGER,
  SystemPassword VARCHAR(50),
  ConfigurationPassword VARCHAR(50)
);
CREATE TABLE Language (
  LanguageCode VARCHAR(10) NOT NULL PRIMARY KEY,
  LanguageName VARCHAR(50) NOT NULL
);
-- Texts that replace the app's own strings, per language.
CREATE TABLE FormElementLocale (
  UserLocale VARCHAR(10) NOT NULL,
  StringId VARCHAR(100) NOT NULL,
  Text VARCHAR(2000),
  PRIMARY KEY (UserLocale, StringId)
);
-- The agent's device; the app writes its model, numbers and OS on start.
CREATE TABLE PersonEquip (
  PersonEquipId INTEGER NOT NULL PRIMARY KEY,
  PersonId INTEGER,
  PPCModel VARCHAR(100),
  PPCAutoSNumber VARCHAR(200),
  PhoneIMEI VARCHAR(50),
  NetWorkName VARCHAR(100),
  PPCOSVersion VARCHAR(50),
  PPCMACAddress VARCHAR(50),
  UpdateDate DATETIME
);
-- Messages to the agent; IsRead is set by the app.
CREATE TABLE Message (
  MessageId INTEGER NOT NULL PRIMARY KEY,
  Subject VARCHAR(250),
  Body VARCHAR(4000),
  SendDate DATETIME,
  IsRead INTEGER NOT NULL DEFAULT 0,
  ReadDate DATETIME
);
-- Settings pushed to the device (ParamId as Parameters.parsingGlobalConfig reads it); the app
-- writes back whether each was applied.
CREATE TABLE OfflineClientConfig (
  ParamId VARCHAR(10) NOT NULL PRIMARY KEY,
  ParamName VARCHAR(100),
  ParamValue VARCHAR(500),
  IsEditable INTEGER,
  IsUpdated INTEGER NOT NULL DEFAULT 0,
  StatusId INTEGER,
  StatusComment VARCHAR(1000)
);

-- Screens built from rows: the elements of each form (FormId = the screen's class name).
CREATE TABLE FormElement (
  FormId VARCHAR(100) NOT NULL,
  ElementId VARCHAR(100) NOT NULL,
  ApplicationVersion VARCHAR(20),
  ElementType VARCHAR(50),
  MethodName VARCHAR(100),
  DisplayField VARCHAR(250),
  Rules VARCHAR(1000),
  DependentElements VARCHAR(500),
  ExtendedData VARCHAR(1000),
  ValueField VARCHAR(100),
  LinkedFormId VARCHAR(250),
  LineOrder INTEGER,
  PRIMARY KEY (FormId, ElementId)
);
-- Past sync sessions of the supervisor's agents, and their orders and visits per day.
CREATE TABLE SyncSession (
  SessionId VARCHAR(24) NOT NULL PRIMARY KEY,
  PersonId INTEGER,
  PersonName VARCHAR(100),
  SessionDate DATETIME,
  SessionMode VARCHAR(16),
  Status VARCHAR(50),
  ErrorInfo VARCHAR(1000),
  IncomingBytes INTEGER,
  OutgoingBytes INTEGER
);
CREATE TABLE CRMSalesQuantity (
  PersonId INTEGER NOT NULL,
  WorkDate DATETIME NOT NULL,
  CntOrd INTEGER,
  CntV INTEGER,
  PRIMARY KEY (PersonId, WorkDate)
);

-- Outlets (trade points) served by the agent or by the executor.
CREATE TABLE ClientAddress (
  ClientAddressId INTEGER NOT NULL PRIMARY KEY,
  ClientAddressName VARCHAR(250),
  Address VARCHAR(500),
  LegalName VARCHAR(250),
  IsClosed INTEGER NOT NULL DEFAULT 0
);
-- Orders of the agent; IsReadOnly orders come from the server and are not changed or deleted,
-- OnSyncStatus 1 marks an order sent online.
CREATE TABLE PPCOrder (
  OrderNumber VARCHAR(50) NOT NULL PRIMARY KEY,
  ClientAddressId INTEGER,
  OrderDate DATETIME,
  OrderSum DECIMAL(15,2),
  IsReadOnly INTEGER NOT NULL DEFAULT 0,
  OnSyncStatus INTEGER NOT NULL DEFAULT 0
);
-- Wares with price and stock; tmpWare is the list the ware screen fills when it opens.
CREATE TABLE Ware (
  WareId INTEGER NOT NULL PRIMARY KEY,
  WareCode VARCHAR(50),
  WareName VARCHAR(250),
  Unit VARCHAR(20),
  Price DECIMAL(15,2),
  Balance DECIMAL(15,3)
);
CREATE TABLE tmpWare (
  WareId INTEGER NOT NULL PRIMARY KEY,
  WareCode VARCHAR(50),
  WareName VARCHAR(250),
  Unit VARCHAR(20),
  Price DECIMAL(15,2),
  Balance DECIMAL(15,3)
);
-- Reports the agent can look at.
CREATE TABLE Report (
  ReportId VARCHAR(50) NOT NULL PRIMARY KEY,
  ReportName VARCHAR(250),
  Description VARCHAR(1000),
  ViewOrder INTEGER
);
-- Equipment orders (install, repair, removal) that the executor carries out at outlets.
CREATE TABLE CRMEquipOrder (
  CRMEquipOrderId INTEGER NOT NULL PRIMARY KEY,
  CRMEquipOrderType INTEGER,
  ClientAddressId INTEGER,
  WareId INTEGER,
  FACode VARCHAR(50),
  ActionDate DATETIME,
  SystemCRMEqOrderStatusId VARCHAR(10),
  StatusName VARCHAR(100)
);
-- Spare parts the executor carries.
CREATE TABLE SparePart (
  SparePartId INTEGER NOT NULL PRIMARY KEY,
  SparePartCode VARCHAR(50),
  SparePartName VARCHAR(250),
  Unit VARCHAR(20),
  Quantity INTEGER
);

-- Routes: the agent's planned visits (one row per outlet and day). PlanDate is the day the
-- route is planned for, RouteDate the day it is taken; CompleteStatus is New, Completed or Canceled.
CREATE TABLE CRMJobSchedule (
  CRMJobScheduleId INTEGER NOT NULL PRIMARY KEY,
  PersonId INTEGER,
  ClientAddressId INTEGER,
  PlanDate DATETIME,
  RouteDate DATETIME,
  RouteOrder INTEGER,
  CompleteStatus VARCHAR(20) NOT NULL DEFAULT 'New',
  StartTime DATETIME,
  Duration INTEGER,
  CashSumm DECIMAL(15,2),
  ProblemId INTEGER,
  ProblemComment VARCHAR(1000),
  Comment VARCHAR(1000),
  Added INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE CRMJobScheduleStatus (
  CompleteStatus VARCHAR(20) NOT NULL PRIMARY KEY,
  StatusName VARCHAR(100)
);
-- The visit's work report, and the buffers the visit card fills when it opens: the outlet's
-- questionnaire (InfoFormCABuf), the outlet (MonCABuf) and its previous visit (MonLastBuf).
CREATE TABLE WorkReportInfo (
  CRMJobScheduleId INTEGER NOT NULL PRIMARY KEY,
  ClientAddressId INTEGER,
  Comment VARCHAR(1000)
);
CREATE TABLE InfoFormCABuf (
  CRMJobScheduleId INTEGER,
  ClientAddressId INTEGER
);
CREATE TABLE MonCABuf (
  ClientAddressId INTEGER
);
CREATE TABLE MonLastBuf (
  ClientAddressId INTEGER,
  CRMJobScheduleId INTEGER,
  PlanDate DATETIME,
  CompleteStatus VARCHAR(20)
);
-- Where the outlets are, for the route map.
CREATE TABLE ClientAddressGeoLocation (
  ClientAddressId INTEGER NOT NULL PRIMARY KEY,
  Latitude DECIMAL(10,6),
  Longitude DECIMAL(10,6)
);

-- Orders made on the device: the order form sets the warehouse and the delivery date; EditId is
-- the time of the last save.
ALTER TABLE PPCOrder ADD COLUMN WareHouseId INTEGER;
ALTER TABLE PPCOrder ADD COLUMN ActionDate DATETIME;
ALTER TABLE PPCOrder ADD COLUMN EditId DATETIME;
CREATE TABLE WareHouse (
  WareHouseId INTEGER NOT NULL PRIMARY KEY,
  WareHouseName VARCHAR(100)
);
-- The lines of an order: a ware, its unit, quantity and price.
CREATE TABLE PPCOrderLine (
  OrderNumber VARCHAR(50) NOT NULL,
  LineNumber INTEGER NOT NULL,
  WareId INTEGER,
  UnitId VARCHAR(20),
  Quantity DECIMAL(15,3),
  GrossPrice DECIMAL(15,2),
  PRIMARY KEY (OrderNumber, LineNumber)
);
-- The wares the open order form offers; refilled each time the form opens.
CREATE TABLE PPCOrderWare (
  WareId INTEGER NOT NULL PRIMARY KEY,
  WareName VARCHAR(250),
  UnitId VARCHAR(20),
  GrossPrice DECIMAL(15,2)
);
-- Attributes an order can carry, and their values per order.
CREATE TABLE OrderOption (
  OptionId INTEGER NOT NULL PRIMARY KEY,
  OptionName VARCHAR(100),
  VirtualField VARCHAR(20)
);
CREATE TABLE PPCOrderOption (
  OrderNumber VARCHAR(50) NOT NULL,
  OptionId INTEGER NOT NULL,
  Value VARCHAR(250),
  IsChecked INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (OrderNumber, OptionId)
);
-- Ware groups that the order form's filter offers, and the units a ware is ordered in (Factor:
-- base units in one unit).
CREATE TABLE WareGroup (
  WareGroup INTEGER NOT NULL PRIMARY KEY,
  WareGroupName VARCHAR(100)
);
CREATE TABLE WareGroupWare (
  WareGroup INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  PRIMARY KEY (WareGroup, WareId)
);
CREATE TABLE WareUnit (
  WareId INTEGER NOT NULL,
  UnitId VARCHAR(20) NOT NULL,
  UnitName VARCHAR(50),
  Factor DECIMAL(15,3),
  PRIMARY KEY (WareId, UnitId)
);
-- Invoices (waybills) the server issued for the outlets' orders, with what is paid.
CREATE TABLE Invoice (
  InvoiceNumber VARCHAR(50) NOT NULL PRIMARY KEY,
  ClientAddressId INTEGER,
  InvoiceDate DATETIME,
  OrderNumber VARCHAR(50),
  InvoiceSum DECIMAL(15,2),
  PaidSum DECIMAL(15,2)
);
-- Supply companies that ban an outlet from ordering (for example for its debts).
CREATE TABLE ClientAddressBan (
  ClientAddressId INTEGER NOT NULL,
  SupplyCompanyId INTEGER NOT NULL,
  SupplyCompanyName VARCHAR(250),
  PRIMARY KEY (ClientAddressId, SupplyCompanyId)
);
-- 1: orders open on the tab order form (PPCOrder) instead of PPCOrderNew.
ALTER TABLE Pars ADD COLUMN UseOldOrderForms INTEGER;
-- Stock of a ware counted at the outlet during a visit, entered from an order line.
CREATE TABLE WorkReportStock (
  CRMJobScheduleId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  StockQuantity DECIMAL(15,3),
  PRIMARY KEY (CRMJobScheduleId, WareId)
);
