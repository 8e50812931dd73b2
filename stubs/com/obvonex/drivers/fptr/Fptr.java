// Stand-in for the vendor fiscal-printer driver kit (not served by any registry): an in-memory device, no port.
package com.obvonex.drivers.fptr;

import android.content.Context;
import android.util.Log;

import com.obvonex.drivers.fptr.settings.DeviceSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the fiscal-printer driver of the vendor driver kit (the kit is not served by any
 * registry): a plain in-memory device, no port is opened. put_* keep their values and the matching
 * get_* return them; every command succeeds (result 0) and appends one line
 * "Command Property=value ..." with the properties it uses to the journal: getJournal(), logcat tag
 * "Fptr", and the file fptr_journal.txt in the app's files directory. It keeps the mode, check and
 * session state that the getters report (sum of the open check, change, remainder, numbers).
 */
public class Fptr implements IFptr {
    public static final String JOURNAL_FILE = "fptr_journal.txt";
    private static final String TAG = "Fptr";

    private final Map<String, Object> props = new HashMap<String, Object>();
    private final List<String> journal = new ArrayList<String>();
    private Context context;
    private String deviceSettings;
    private boolean enabled;
    private int mode;
    private int checkState;
    private boolean sessionOpened;
    private int session;
    private int checkNumber;
    private int docNumber;
    private double checkTotal;
    private double checkPaid;

    /** Every line sent to the device since create(), oldest first. */
    public List<String> getJournal() {
        return journal;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private int put(String name, Object value) {
        props.put(name, value);
        return 0;
    }

    private int intProp(String name) {
        Object v = props.get(name);
        return v instanceof Integer ? (Integer) v : 0;
    }

    private double doubleProp(String name) {
        Object v = props.get(name);
        return v instanceof Double ? (Double) v : 0;
    }

    private boolean boolProp(String name) {
        return Boolean.TRUE.equals(props.get(name));
    }

    private String stringProp(String name) {
        Object v = props.get(name);
        return v == null ? "" : v.toString();
    }

    /** Journals the command with the properties it uses that have been set. */
    private int command(String name, String... used) {
        StringBuilder line = new StringBuilder(name);
        for (String key : used) {
            if (props.containsKey(key))
                line.append(' ').append(key).append('=').append(props.get(key));
        }
        journal.add(line.toString());
        Log.i(TAG, line.toString());
        if (context != null) {
            try {
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), JOURNAL_FILE), true);
                out.write((line + "\n").getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        return 0;
    }

    public void create(Context context) {
        this.context = context;
        DeviceSettings defaults = new DeviceSettings();
        defaults.add("Model", "0");
        defaults.add("Port", "BLUETOOTH");
        defaults.add("MACAddress", "");
        deviceSettings = defaults.toXML();
    }

    public void destroy() {
        enabled = false;
        context = null;
    }

    public int put_DeviceSettings(String value) {
        deviceSettings = value;
        return 0;
    }

    public String get_DeviceSettings() {
        return deviceSettings;
    }

    public int put_DeviceEnabled(boolean value) {
        enabled = value;
        return command(value ? "DeviceEnabled" : "DeviceDisabled");
    }

    public int get_ResultCode() { return 0; }
    public String get_ResultDescription() { return ""; }
    public String get_BadParamDescription() { return ""; }

    public int SetMode() {
        mode = intProp("Mode");
        return command("SetMode", "Mode");
    }

    public int OpenCheck() {
        checkState = intProp("CheckType") != 0 ? intProp("CheckType") : 1;
        sessionOpened = true;
        checkNumber++;
        checkTotal = 0;
        checkPaid = 0;
        return command("OpenCheck", "CheckType", "PrintCheck");
    }

    public int Registration() {
        checkTotal += doubleProp("Price") * doubleProp("Quantity");
        return command("Registration", "Name", "Price", "Quantity", "PositionSum", "TaxNumber");
    }

    public int Payment() {
        checkPaid += doubleProp("Summ");
        return command("Payment", "Summ", "TypeClose");
    }

    public int CloseCheck() {
        checkState = 0;
        docNumber++;
        return command("CloseCheck", "TypeClose");
    }

    public int CancelCheck() {
        checkState = 0;
        return command("CancelCheck");
    }

    public int OpenSession() {
        sessionOpened = true;
        return command("OpenSession");
    }

    /** ReportType 1 is the Z report, which closes the session. */
    public int Report() {
        if (intProp("ReportType") == 1 && sessionOpened) {
            sessionOpened = false;
            session++;
        }
        docNumber++;
        return command("Report", "ReportType", "Mode");
    }

    public int Buy() { return command("Buy", "Name", "Price", "Quantity"); }
    public int BuyReturn() { return command("BuyReturn", "Name", "Price", "Quantity"); }
    public int Return() { return command("Return", "Name", "Price", "Quantity"); }
    public int BuyCorrection() { return command("BuyCorrection", "Summ", "TypeClose"); }
    public int BuyReturnCorrection() { return command("BuyReturnCorrection", "Summ", "TypeClose"); }
    public int Correction() { return command("Correction", "Summ", "TypeClose"); }
    public int ReturnCorrection() { return command("ReturnCorrection", "Summ", "TypeClose"); }
    public int CashIncome() { return command("CashIncome", "Summ"); }
    public int CashOutcome() { return command("CashOutcome", "Summ"); }
    public int Charge() { return command("Charge", "Summ", "DiscountType", "Destination"); }
    public int Discount() { return command("Discount", "Summ", "DiscountType", "Destination"); }
    public int FullCut() { return command("FullCut"); }
    public int PartialCut() { return command("PartialCut"); }
    public int GetRegister() { return command("GetRegister", "RegisterNumber"); }
    public int GetStatus() { return command("GetStatus"); }
    public int PrintString() { return command("PrintString", "Caption", "Alignment", "TextWrap"); }
    public int PrintBarcode() { return command("PrintBarcode", "BarcodeType", "Barcode", "Scale", "Height", "Alignment"); }
    public int PrintHeader() { return command("PrintHeader"); }
    public int PrintFooter() { return command("PrintFooter"); }
    public int PrintLastCheckCopy() { return command("PrintLastCheckCopy"); }
    public int PrintPicture() { return command("PrintPicture", "FileName", "LeftMargin"); }
    public int PrintPictureByNumber() { return command("PrintPictureByNumber", "PictureNumber", "LeftMargin"); }
    public int ReadFiscalProperty() { return command("ReadFiscalProperty", "FiscalPropertyNumber"); }
    public int WriteFiscalProperty() { return command("WriteFiscalProperty", "FiscalPropertyNumber", "FiscalPropertyType", "FiscalPropertyValue"); }

    public int get_Mode() { return mode; }
    public int get_CheckState() { return checkState; }
    public boolean get_SessionOpened() { return sessionOpened; }
    public int get_Session() { return session; }
    public int get_CheckNumber() { return checkNumber; }
    public int get_DocNumber() { return docNumber; }
    public double get_Change() { return Math.max(0, checkPaid - checkTotal); }
    public double get_Remainder() { return Math.max(0, checkTotal - checkPaid); }
    public double get_Summ() { return doubleProp("Summ"); }
    public int get_CheckType() { return intProp("CheckType"); }
    public int get_Count() { return intProp("Count"); }
    public int get_Operator() { return intProp("Operator"); }
    public int get_FiscalPropertyNumber() { return intProp("FiscalPropertyNumber"); }
    public String get_FiscalPropertyValue() { return stringProp("FiscalPropertyValue"); }
    public boolean get_FiscalPropertyPrint() { return boolProp("FiscalPropertyPrint"); }
    public Date get_Date() { return new Date(); }
    public Date get_Time() { return new Date(); }
    public int get_CharLineLength() { return 32; }
    public int get_RcpCharLineLength() { return 32; }
    public int get_PixelLineLength() { return 384; }
    public int get_RcpPixelLineLength() { return 384; }
    public int get_SummPointPosition() { return 2; }
    public boolean get_CheckPaperPresent() { return true; }
    public boolean get_ControlPaperPresent() { return true; }
    public String get_Build() { return "1"; }
    public String get_VerHi() { return "1"; }
    public String get_VerLo() { return "0"; }
    public String get_SerialNumber() { return "00000001"; }
    public String get_DeviceDescription() { return "Fiscal printer stand-in"; }

    public int get_AdvancedMode() { return 0; }
    public int get_FNError() { return 0; }
    public int get_FNState() { return 0; }
    public int get_JrnCharLineLength() { return 0; }
    public int get_JrnPixelLineLength() { return 0; }
    public int get_LogicalNumber() { return 0; }
    public int get_Model() { return 0; }
    public int get_NetworkError() { return 0; }
    public int get_OFDError() { return 0; }
    public int get_PowerSupplyState() { return 0; }
    public int get_SlipCharLineLength() { return 0; }
    public int get_SlipPixelLineLength() { return 0; }
    public int get_SlotNumber() { return 0; }
    public String get_INN() { return ""; }
    public String get_MachineNumber() { return ""; }
    public double get_ChargeInSession() { return 0; }
    public double get_DiscountInSession() { return 0; }
    public double get_PowerSupplyValue() { return 0; }
    public double get_Value() { return 0; }
    public boolean get_CoverOpened() { return false; }
    public boolean get_DrawerOpened() { return false; }
    public boolean get_Fiscal() { return false; }
    public boolean get_OutOfPaper() { return false; }
    public boolean get_PrinterConnectionFailed() { return false; }
    public boolean get_PrinterCutMechanismError() { return false; }
    public boolean get_PrinterMechanismError() { return false; }
    public boolean get_PrinterOverheatError() { return false; }

    public int put_Alignment(int value) { return put("Alignment", value); }
    public int put_BarcodeColumns(int value) { return put("BarcodeColumns", value); }
    public int put_BarcodeCorrection(int value) { return put("BarcodeCorrection", value); }
    public int put_BarcodePackingMode(int value) { return put("BarcodePackingMode", value); }
    public int put_BarcodePixelProportions(int value) { return put("BarcodePixelProportions", value); }
    public int put_BarcodePrintType(int value) { return put("BarcodePrintType", value); }
    public int put_BarcodeProportions(int value) { return put("BarcodeProportions", value); }
    public int put_BarcodeRows(int value) { return put("BarcodeRows", value); }
    public int put_BarcodeType(int value) { return put("BarcodeType", value); }
    public int put_CheckType(int value) { return put("CheckType", value); }
    public int put_Count(int value) { return put("Count", value); }
    public int put_CounterDimension(int value) { return put("CounterDimension", value); }
    public int put_CounterType(int value) { return put("CounterType", value); }
    public int put_Department(int value) { return put("Department", value); }
    public int put_Destination(int value) { return put("Destination", value); }
    public int put_DiscountNumber(int value) { return put("DiscountNumber", value); }
    public int put_DiscountType(int value) { return put("DiscountType", value); }
    public int put_FiscalPropertyNumber(int value) { return put("FiscalPropertyNumber", value); }
    public int put_FiscalPropertyType(int value) { return put("FiscalPropertyType", value); }
    public int put_Height(int value) { return put("Height", value); }
    public int put_JournalBrightness(int value) { return put("JournalBrightness", value); }
    public int put_JournalFont(int value) { return put("JournalFont", value); }
    public int put_JournalFontHeight(int value) { return put("JournalFontHeight", value); }
    public int put_JournalLinespacing(int value) { return put("JournalLinespacing", value); }
    public int put_LeftMargin(int value) { return put("LeftMargin", value); }
    public int put_Mode(int value) { return put("Mode", value); }
    public int put_OperationType(int value) { return put("OperationType", value); }
    public int put_Operator(int value) { return put("Operator", value); }
    public int put_PictureNumber(int value) { return put("PictureNumber", value); }
    public int put_PositionPaymentType(int value) { return put("PositionPaymentType", value); }
    public int put_PositionType(int value) { return put("PositionType", value); }
    public int put_PowerSupplyType(int value) { return put("PowerSupplyType", value); }
    public int put_PrintPurpose(int value) { return put("PrintPurpose", value); }
    public int put_ReceiptBrightness(int value) { return put("ReceiptBrightness", value); }
    public int put_ReceiptFont(int value) { return put("ReceiptFont", value); }
    public int put_ReceiptFontHeight(int value) { return put("ReceiptFontHeight", value); }
    public int put_ReceiptLinespacing(int value) { return put("ReceiptLinespacing", value); }
    public int put_RegisterNumber(int value) { return put("RegisterNumber", value); }
    public int put_ReportType(int value) { return put("ReportType", value); }
    public int put_StepCounterType(int value) { return put("StepCounterType", value); }
    public int put_TaxMode(int value) { return put("TaxMode", value); }
    public int put_TaxNumber(int value) { return put("TaxNumber", value); }
    public int put_TextWrap(int value) { return put("TextWrap", value); }
    public int put_TypeClose(int value) { return put("TypeClose", value); }
    public int put_PositionSum(double value) { return put("PositionSum", value); }
    public int put_Price(double value) { return put("Price", value); }
    public int put_Quantity(double value) { return put("Quantity", value); }
    public int put_Scale(double value) { return put("Scale", value); }
    public int put_Summ(double value) { return put("Summ", value); }
    public int put_TaxSum(double value) { return put("TaxSum", value); }
    public int put_BarcodeControlCode(boolean value) { return put("BarcodeControlCode", value); }
    public int put_BarcodeUseProportions(boolean value) { return put("BarcodeUseProportions", value); }
    public int put_FiscalPropertyPrint(boolean value) { return put("FiscalPropertyPrint", value); }
    public int put_FiscalPropertyUser(boolean value) { return put("FiscalPropertyUser", value); }
    public int put_FontBold(boolean value) { return put("FontBold", value); }
    public int put_FontDblHeight(boolean value) { return put("FontDblHeight", value); }
    public int put_FontDblWidth(boolean value) { return put("FontDblWidth", value); }
    public int put_FontNegative(boolean value) { return put("FontNegative", value); }
    public int put_FontUnderline(boolean value) { return put("FontUnderline", value); }
    public int put_PrintBarcodeText(boolean value) { return put("PrintBarcodeText", value); }
    public int put_PrintCheck(boolean value) { return put("PrintCheck", value); }
    public int put_TestMode(boolean value) { return put("TestMode", value); }
    public int put_Barcode(String value) { return put("Barcode", value); }
    public int put_Caption(String value) { return put("Caption", value); }
    public int put_FileName(String value) { return put("FileName", value); }
    public int put_FiscalPropertyValue(String value) { return put("FiscalPropertyValue", value); }
    public int put_Name(String value) { return put("Name", value); }
    public int put_UserPassword(String value) { return put("UserPassword", value); }
}
