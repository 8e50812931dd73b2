// Stand-in for the vendor fiscal-printer driver kit (not served by any registry): the driver interface IFptr.
package com.obvonex.drivers.fptr;

import android.content.Context;

import java.util.Date;

/**
 * Stand-in for the fiscal-printer driver interface of the vendor driver kit (the kit is not served
 * by any registry). Only the members the app calls: FptrBridge, PrintDocList and BluetoothPort.
 * Convention: commands and put_* return an int, negative on failure; get_ResultCode() and
 * get_ResultDescription() then tell why, and for code -6 get_BadParamDescription() names the
 * refused parameter.
 */
public interface IFptr {

    /** Told about errors found outside a command call, e.g. -21 when the connection is lost. */
    interface ErrorHandler {
        void onErrorOccurred(int code);
    }

    void create(Context context);

    void destroy();

    // Commands: 0 or more on success, a negative code on failure (then see get_ResultCode).
    int Buy();
    int BuyCorrection();
    int BuyReturn();
    int BuyReturnCorrection();
    int CancelCheck();
    int CashIncome();
    int CashOutcome();
    int Charge();
    int CloseCheck();
    int Correction();
    int Discount();
    int FullCut();
    int GetRegister();
    int GetStatus();
    int OpenCheck();
    int OpenSession();
    int PartialCut();
    int Payment();
    int PrintBarcode();
    int PrintFooter();
    int PrintHeader();
    int PrintLastCheckCopy();
    int PrintPicture();
    int PrintPictureByNumber();
    int PrintString();
    int ReadFiscalProperty();
    int Registration();
    int Report();
    int Return();
    int ReturnCorrection();
    int SetMode();
    int WriteFiscalProperty();

    // Properties read back from the device.
    int get_AdvancedMode();
    int get_CharLineLength();
    int get_CheckNumber();
    int get_CheckState();
    int get_CheckType();
    int get_Count();
    int get_DocNumber();
    int get_FNError();
    int get_FNState();
    int get_FiscalPropertyNumber();
    int get_JrnCharLineLength();
    int get_JrnPixelLineLength();
    int get_LogicalNumber();
    int get_Mode();
    int get_Model();
    int get_NetworkError();
    int get_OFDError();
    int get_Operator();
    int get_PixelLineLength();
    int get_PowerSupplyState();
    int get_RcpCharLineLength();
    int get_RcpPixelLineLength();
    int get_Session();
    int get_SlipCharLineLength();
    int get_SlipPixelLineLength();
    int get_SlotNumber();
    int get_SummPointPosition();
    int get_ResultCode();
    String get_Build();
    String get_DeviceDescription();
    String get_FiscalPropertyValue();
    String get_INN();
    String get_MachineNumber();
    String get_SerialNumber();
    String get_VerHi();
    String get_VerLo();
    String get_DeviceSettings();
    String get_ResultDescription();
    String get_BadParamDescription();
    double get_Change();
    double get_ChargeInSession();
    double get_DiscountInSession();
    double get_PowerSupplyValue();
    double get_Remainder();
    double get_Summ();
    double get_Value();
    boolean get_CheckPaperPresent();
    boolean get_ControlPaperPresent();
    boolean get_CoverOpened();
    boolean get_DrawerOpened();
    boolean get_Fiscal();
    boolean get_FiscalPropertyPrint();
    boolean get_OutOfPaper();
    boolean get_PrinterConnectionFailed();
    boolean get_PrinterCutMechanismError();
    boolean get_PrinterMechanismError();
    boolean get_PrinterOverheatError();
    boolean get_SessionOpened();
    Date get_Date();
    Date get_Time();

    // Properties the next command uses; each returns 0, or a negative code when refused.
    int put_Alignment(int value);
    int put_BarcodeColumns(int value);
    int put_BarcodeCorrection(int value);
    int put_BarcodePackingMode(int value);
    int put_BarcodePixelProportions(int value);
    int put_BarcodePrintType(int value);
    int put_BarcodeProportions(int value);
    int put_BarcodeRows(int value);
    int put_BarcodeType(int value);
    int put_CheckType(int value);
    int put_Count(int value);
    int put_CounterDimension(int value);
    int put_CounterType(int value);
    int put_Department(int value);
    int put_Destination(int value);
    int put_DiscountNumber(int value);
    int put_DiscountType(int value);
    int put_FiscalPropertyNumber(int value);
    int put_FiscalPropertyType(int value);
    int put_Height(int value);
    int put_JournalBrightness(int value);
    int put_JournalFont(int value);
    int put_JournalFontHeight(int value);
    int put_JournalLinespacing(int value);
    int put_LeftMargin(int value);
    int put_Mode(int value);
    int put_OperationType(int value);
    int put_Operator(int value);
    int put_PictureNumber(int value);
    int put_PositionPaymentType(int value);
    int put_PositionType(int value);
    int put_PowerSupplyType(int value);
    int put_PrintPurpose(int value);
    int put_ReceiptBrightness(int value);
    int put_ReceiptFont(int value);
    int put_ReceiptFontHeight(int value);
    int put_ReceiptLinespacing(int value);
    int put_RegisterNumber(int value);
    int put_ReportType(int value);
    int put_StepCounterType(int value);
    int put_TaxMode(int value);
    int put_TaxNumber(int value);
    int put_TextWrap(int value);
    int put_TypeClose(int value);
    int put_PositionSum(double value);
    int put_Price(double value);
    int put_Quantity(double value);
    int put_Scale(double value);
    int put_Summ(double value);
    int put_TaxSum(double value);
    int put_BarcodeControlCode(boolean value);
    int put_BarcodeUseProportions(boolean value);
    int put_DeviceEnabled(boolean value);
    int put_FiscalPropertyPrint(boolean value);
    int put_FiscalPropertyUser(boolean value);
    int put_FontBold(boolean value);
    int put_FontDblHeight(boolean value);
    int put_FontDblWidth(boolean value);
    int put_FontNegative(boolean value);
    int put_FontUnderline(boolean value);
    int put_PrintBarcodeText(boolean value);
    int put_PrintCheck(boolean value);
    int put_TestMode(boolean value);
    int put_Barcode(String value);
    int put_Caption(String value);
    int put_DeviceSettings(String value);
    int put_FileName(String value);
    int put_FiscalPropertyValue(String value);
    int put_Name(String value);
    int put_UserPassword(String value);
}
