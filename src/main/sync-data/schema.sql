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
  StatusName VARCHAR(100),
  CRMEquipOrderStatusId VARCHAR(20),
  SerialNumber VARCHAR(50),
  LeaseContractNumber VARCHAR(50),
  NewFACode VARCHAR(50),
  NewSerialNumber VARCHAR(50),
  NewLeaseContractNumber VARCHAR(50),
  NewClientAddressId INTEGER,
  PersonId INTEGER,
  BarCode VARCHAR(50),
  Comment VARCHAR(500),
  IsLocal INTEGER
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
-- The visit card (issue 11): a visit's problems, the place where it was completed (GPS), and the
-- plan comment that RouteScheduleComment keeps apart from the visit's own comment.
CREATE TABLE CRMJobScheduleProblem (
  CRMJobScheduleId INTEGER NOT NULL,
  ProblemId INTEGER NOT NULL,
  ProblemComment VARCHAR(1000),
  PRIMARY KEY (CRMJobScheduleId, ProblemId)
);
CREATE TABLE CRMJobScheduleCompleteLocation (
  CRMJobScheduleId INTEGER NOT NULL PRIMARY KEY,
  Latitude DECIMAL(10,6),
  Longitude DECIMAL(10,6),
  Accuracy DECIMAL(10,2),
  DataSource INTEGER,
  Time DATETIME,
  LocationTime INTEGER,
  LocationStatus VARCHAR(250),
  LocEnc VARCHAR(250)
);
ALTER TABLE CRMJobSchedule ADD COLUMN PlanComment VARCHAR(1000);
-- Kinds of work a visit is planned for; the one with IsDefault = 1 is offered first.
CREATE TABLE CRMJob (
  CRMJobId INTEGER NOT NULL PRIMARY KEY,
  CRMJobName VARCHAR(100),
  IsDefault INTEGER NOT NULL DEFAULT 0
);
-- Supervisor: the persons whose routes he plans (his own row among them; the main person is the
-- one whose route gets the points), the kinds of visit (jobs) and the visit's job.
CREATE TABLE Person (
  PersonId INTEGER NOT NULL PRIMARY KEY,
  PersonName VARCHAR(100),
  RouteMarkerColorId INTEGER
);
ALTER TABLE CRMJobSchedule ADD COLUMN CRMJobId INTEGER;
-- Supervisor: his questionnaires of a visit, their questions, and the answers per visit and
-- person evaluated.
CREATE TABLE SVInfoForm (
  FormNumber INTEGER NOT NULL PRIMARY KEY,
  FormName VARCHAR(100)
);
CREATE TABLE SVInfoType (
  InfoTypeId INTEGER NOT NULL PRIMARY KEY,
  FormNumber INTEGER,
  RowName VARCHAR(250),
  IsValued INTEGER,
  IsRequired INTEGER,
  Length INTEGER,
  Scale INTEGER,
  MinValue REAL,
  MaxValue REAL,
  ViewOrder INTEGER
);
CREATE TABLE SVInfoValue (
  CRMJobScheduleId INTEGER NOT NULL,
  PersonId INTEGER NOT NULL,
  InfoTypeId INTEGER NOT NULL,
  InfoValue VARCHAR(250),
  PRIMARY KEY (CRMJobScheduleId, PersonId, InfoTypeId)
);
-- Quality audit (workplace 3). A visit may carry the job it was added for; jobs to choose from.
-- The outlet's city tree node, required before an audit visit is completed.
ALTER TABLE ClientAddress ADD COLUMN BACityTreeId INTEGER;
-- Suppliers (companies of the group) of an audited SKU, and the wares' bar codes.
CREATE TABLE InterCompany (
  InterCompanyId INTEGER NOT NULL PRIMARY KEY,
  InterCompanyName VARCHAR(100)
);
CREATE TABLE WareBarCode (
  BarCode VARCHAR(50) NOT NULL PRIMARY KEY,
  WareId INTEGER NOT NULL
);
-- The wares the SKU form offers for the open visit; refilled each time the form opens.
CREATE TABLE CRMJobScheduleWareQAFindBuff (
  WareId INTEGER NOT NULL PRIMARY KEY,
  WareName VARCHAR(250),
  IsDecimalQuantity INTEGER NOT NULL DEFAULT 0
);
-- SKU records of an audit visit: one per ware, production date and supplier.
CREATE TABLE CRMJobScheduleWareQA (
  CRMJobScheduleId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  ProductionDate DATETIME NOT NULL,
  InterCompanyId INTEGER NOT NULL,
  ExpirationDate DATETIME,
  Quantity DECIMAL(15,3),
  PRIMARY KEY (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId)
);
-- The audit questionnaire of an SKU record: pages, questions on each page, kinds of defect, and
-- the answers per SKU record (InfoValue 1: the defect is found; SubInfoType: its kind; CntPhoto:
-- photos taken of it).
CREATE TABLE InfoPageQA (
  PageId INTEGER NOT NULL PRIMARY KEY,
  PageName VARCHAR(100),
  ViewOrder INTEGER
);
CREATE TABLE InfoTypeQA (
  InfoTypeId INTEGER NOT NULL PRIMARY KEY,
  PageId INTEGER NOT NULL,
  InfoTypeName VARCHAR(250),
  ViewOrder INTEGER
);
CREATE TABLE SubInfoTypeQA (
  SubInfoType INTEGER NOT NULL PRIMARY KEY,
  SubInfoTypeName VARCHAR(100)
);
CREATE TABLE WorkReportInfoQA (
  CRMJobScheduleId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  ProductionDate DATETIME NOT NULL,
  InterCompanyId INTEGER NOT NULL,
  InfoTypeId INTEGER NOT NULL,
  InfoValue INTEGER,
  SubInfoType INTEGER,
  CntPhoto INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (CRMJobScheduleId, WareId, ProductionDate, InterCompanyId, InfoTypeId)
);
-- Outlet attributes: the kinds an outlet can carry (VirtualField picks the editor) and their values.
CREATE TABLE ClientAddressAttribType (
  AttribId INTEGER NOT NULL PRIMARY KEY,
  AttribName VARCHAR(100),
  VirtualField VARCHAR(20),
  Type_Object VARCHAR(100),
  IsReadOnly INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE ClientAddressAttrib (
  ClientAddressId INTEGER NOT NULL,
  AttribId INTEGER NOT NULL,
  Value VARCHAR(250),
  PRIMARY KEY (ClientAddressId, AttribId)
);
-- The outlet's RLP (planned and sold quantities of wares) by period.
CREATE TABLE ClientAddressRLP (
  ClientAddressId INTEGER NOT NULL,
  PeriodId INTEGER NOT NULL,
  PeriodName VARCHAR(50),
  WareId INTEGER NOT NULL,
  PlanQty DECIMAL(15,3),
  FactQty DECIMAL(15,3),
  PRIMARY KEY (ClientAddressId, PeriodId, WareId)
);
-- Contacts of an outlet; LineNumber counts within the outlet.
CREATE TABLE ClientAddressContact (
  ClientAddressId INTEGER NOT NULL,
  LineNumber INTEGER NOT NULL,
  ClientAddressContactName VARCHAR(100),
  Position VARCHAR(100),
  Phone VARCHAR(50),
  PRIMARY KEY (ClientAddressId, LineNumber)
);
-- Suppliers (distributors) and which of them serve an outlet; IsOrdered marks the preferred one.
CREATE TABLE SupplyCompany (
  SupplyCompanyId VARCHAR(20) NOT NULL PRIMARY KEY,
  CompanyName VARCHAR(250)
);
CREATE TABLE ClientAddressSupply (
  ClientAddressSupplyId INTEGER NOT NULL PRIMARY KEY,
  ClientAddressId INTEGER NOT NULL,
  SupplyCompanyId VARCHAR(20),
  CRMDbId INTEGER,
  IsCredit INTEGER NOT NULL DEFAULT 0,
  IsDelivered INTEGER NOT NULL DEFAULT 0,
  IsOrdered INTEGER NOT NULL DEFAULT 0
);
-- The outlet's segment and channels, and the POSm kits meant for each trade type.
CREATE TABLE ClientAddressSegment (
  ClientAddressId INTEGER NOT NULL PRIMARY KEY,
  CAOutletSegm VARCHAR(50),
  TradeType VARCHAR(50),
  CACostSegm VARCHAR(50)
);
CREATE TABLE POSMKit (
  POSMKitId INTEGER NOT NULL PRIMARY KEY,
  POSMKitName VARCHAR(250),
  TradeType VARCHAR(50),
  Quantity INTEGER
);
-- Coaching (training) report: the checks by group and the result of each check per outlet.
CREATE TABLE TrainingInfoType (
  InfoTypeId INTEGER NOT NULL PRIMARY KEY,
  InfoTypeName VARCHAR(250),
  GroupId INTEGER,
  GroupName VARCHAR(250)
);
CREATE TABLE TrainingResult (
  ClientAddressId INTEGER NOT NULL,
  InfoTypeId INTEGER NOT NULL,
  InfoValue DECIMAL(5,2),
  PRIMARY KEY (ClientAddressId, InfoTypeId)
);
-- Works that can be requested at an outlet, and the ones marked done (work report lines).
CREATE TABLE WorkRequest (
  WorkRequestId INTEGER NOT NULL PRIMARY KEY,
  WorkRequestName VARCHAR(250)
);
CREATE TABLE WorkReportLine (
  ClientAddressId INTEGER NOT NULL,
  WorkRequestId INTEGER NOT NULL,
  Status INTEGER,
  PRIMARY KEY (ClientAddressId, WorkRequestId)
);
-- Pictures of wares (PNG or JPEG, Base64).
CREATE TABLE WareImage (
  WareId INTEGER NOT NULL PRIMARY KEY,
  Image TEXT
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
-- Sales of the agent's outlets by ware and day (quantity, volume in litres, sum), for the sales reports.
CREATE TABLE CRMSalesVolume (
  SalesVolumeId INTEGER NOT NULL PRIMARY KEY,
  PersonId INTEGER,
  ClientAddressId INTEGER,
  WareId INTEGER,
  SaleDate DATETIME,
  Quantity DECIMAL(15,3),
  Volume DECIMAL(15,3),
  Summ DECIMAL(15,2)
);
-- Balance of each outlet: debt, overdue part, credit limit and advance paid.
CREATE TABLE ClientBalance (
  ClientAddressId INTEGER NOT NULL PRIMARY KEY,
  Debt DECIMAL(15,2),
  OverdueDebt DECIMAL(15,2),
  CreditLimit DECIMAL(15,2),
  Advance DECIMAL(15,2),
  LastPayDate DATETIME
);
-- Returnable tare that outlets owe.
CREATE TABLE ClientTareDebt (
  ClientAddressId INTEGER NOT NULL,
  TareName VARCHAR(100) NOT NULL,
  Quantity INTEGER,
  Summ DECIMAL(15,2),
  PRIMARY KEY (ClientAddressId, TareName)
);
-- Templates of the reports printed on a Bluetooth printer (XML: report, table, col, tr, td).
CREATE TABLE CRMReportTemplate (
  TemplateId VARCHAR(50) NOT NULL PRIMARY KEY,
  TemplateName VARCHAR(250),
  TemplateText TEXT
);
-- Problems a repair order can name, and those ticked per order (keyed like the order: FACode,
-- WareId, ActionDate).
CREATE TABLE EquipProblem (
  EquipProblemId INTEGER NOT NULL PRIMARY KEY,
  EquipProblemName VARCHAR(250)
);
CREATE TABLE CRMEquipOrderProblem (
  FACode VARCHAR(50) NOT NULL,
  WareId INTEGER NOT NULL,
  ActionDate DATETIME NOT NULL,
  EquipProblemId INTEGER NOT NULL,
  Comment VARCHAR(500)
);
-- Equipment registered at outlets (server), and the equipment found at the outlet during the
-- visit (work report); barcodes read there, the equipment check marks, other companies' rights.
CREATE TABLE ClientAddressEquip (
  ClientAddressId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  FACode VARCHAR(50),
  SerialNumber VARCHAR(50),
  LeaseContractNumber VARCHAR(50),
  BarCode VARCHAR(50),
  IsOwnLegalCompany INTEGER
);
CREATE TABLE WorkReportEquip (
  ClientAddressId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  FACode VARCHAR(50),
  SerialNumber VARCHAR(50),
  LeaseContractNumber VARCHAR(50),
  BarCode VARCHAR(50),
  Quantity INTEGER,
  QuantityReal INTEGER,
  IsOwnLegalCompany INTEGER
);
CREATE TABLE WorkReportBarCode (
  ClientAddressId INTEGER NOT NULL,
  BarCode VARCHAR(50) NOT NULL,
  FACode VARCHAR(50),
  IsConfirmed INTEGER
);
CREATE TABLE CRMEquipAudit (
  ClientAddressId INTEGER NOT NULL,
  WareId INTEGER NOT NULL,
  FACode VARCHAR(50),
  EquipAudit INTEGER
);
CREATE TABLE CrmExtCompanyRels (
  CompanyId INTEGER NOT NULL,
  ExtCompanyId INTEGER NOT NULL
);
-- Equipment types as a tree (OwnerId is the parent), and the wares of each type.
CREATE TABLE EquipmentTree (
  TreeId INTEGER NOT NULL PRIMARY KEY,
  OwnerId INTEGER,
  TreeName VARCHAR(250)
);
CREATE TABLE EquipmentTreeWare (
  TreeId INTEGER NOT NULL,
  WareId INTEGER NOT NULL
);
-- Tasks at outlets; PointType 2 are customers' claims that the executor answers.
CREATE TABLE ClientAddressTask (
  ClientAddressTaskId INTEGER PRIMARY KEY,
  PointId VARCHAR(50),
  PointType INTEGER,
  LineNumber INTEGER,
  ClientAddressId INTEGER,
  TaskText VARCHAR(1000),
  CreatePersonId VARCHAR(50),
  CreateId DATETIME,
  PlanCompleteTime DATETIME,
  ResponseText VARCHAR(1000),
  IsComplete INTEGER,
  CompleteTime DATETIME,
  IsLocal INTEGER,
  PlanCompleteDate DATETIME,
  CompleteDate DATETIME,
  CompleteComment VARCHAR(1000)
);
-- What the app logs of itself (PPCLog.Insert): clock and time zone changes.
CREATE TABLE PPCLog (
  PPCLogId INTEGER PRIMARY KEY AUTOINCREMENT,
  PersonID INTEGER,
  EventType VARCHAR(50),
  Action VARCHAR(250),
  PPCOperationTime VARCHAR(30),
  ExtData VARCHAR(1000)
);
-- Cities (nodes of the city tree) that an outlet is placed in.
CREATE TABLE BACityTree (
  BACityTreeId INTEGER NOT NULL PRIMARY KEY,
  BACityName VARCHAR(100)
);
-- Questionnaires (info forms) filled in on a visit: a form's rows (InfoType) and columns, and the
-- answers per visit, row and column. GeoField binds a row to the outlet's GPS point, on forms with
-- IsGPSLocation = 1; PackageId groups rows by planogram.
CREATE TABLE InfoForm (
  FormNumber INTEGER NOT NULL PRIMARY KEY,
  FormName VARCHAR(100),
  IsRequired INTEGER NOT NULL DEFAULT 0,
  IsGPSLocation INTEGER NOT NULL DEFAULT 0,
  AllowPlanogrammSort INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE InfoFormColumn (
  FormNumber INTEGER NOT NULL,
  ColumnNumber INTEGER NOT NULL,
  ColumnName VARCHAR(100),
  PRIMARY KEY (FormNumber, ColumnNumber)
);
CREATE TABLE InfoType (
  InfoTypeId INTEGER NOT NULL PRIMARY KEY,
  FormNumber INTEGER NOT NULL,
  RowName VARCHAR(100),
  LineOrder INTEGER,
  IsValued INTEGER NOT NULL DEFAULT 1,
  IsRequired INTEGER NOT NULL DEFAULT 0,
  Length INTEGER,
  Scale INTEGER,
  PackageId INTEGER,
  PackageName VARCHAR(100),
  FacingQuantity INTEGER,
  GeoField VARCHAR(20)
);
CREATE TABLE InfoFormRow (
  CRMJobScheduleId INTEGER NOT NULL,
  InfoTypeId INTEGER NOT NULL,
  ColumnNumber INTEGER NOT NULL,
  InfoValue VARCHAR(100),
  PRIMARY KEY (CRMJobScheduleId, InfoTypeId, ColumnNumber)
);
-- Tasks at an outlet: set by the agent or a supervisor (CreatePersonId), done with a comment.
-- Reasons a visit was not done; IsCommentVisible = 1 asks for a comment.
CREATE TABLE CRMProblem (
  ProblemId INTEGER NOT NULL PRIMARY KEY,
  ProblemName VARCHAR(100),
  IsCommentVisible INTEGER NOT NULL DEFAULT 0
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
-- Visit photos (manager): the photo questions of a visit and, per visit, whether the question's
-- photo was taken (InfoValue 1) or not (0); photos kept in the database for a visit.
CREATE TABLE InfoTypePhoto (
  InfoTypeId INTEGER NOT NULL PRIMARY KEY,
  RowName VARCHAR(250),
  ViewOrder INTEGER
);
CREATE TABLE CRMJobScheduleImage (
  CRMJobScheduleImageId INTEGER PRIMARY KEY AUTOINCREMENT,
  CRMJobScheduleId INTEGER NOT NULL,
  Image TEXT,
  Thumbnail TEXT,
  CRC INTEGER,
  CreateDate DATETIME
);
-- 1: a visit of the outlet is saved done only after its equipment is audited (RouteDescribe).
ALTER TABLE ClientAddress ADD COLUMN CheckAudit INTEGER;
-- 1: leaving a visit that is neither done nor canceled asks first (RouteDescribe).
ALTER TABLE Pars ADD COLUMN CheckScheduleExitStatus INTEGER;
