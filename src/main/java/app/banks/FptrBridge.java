/*
 * Exposes a fiscal printer driver to JavaScript: each annotated public method either forwards one
 * call to the shared Fptr driver or runs a short fixed sequence of setters that ends in one
 * action. init must succeed first, because it creates the static driver that nearly every other
 * method uses with no null check; destroy releases that driver. Driver calls return an int where a
 * negative value means failure, and the bridge turns that into false. lastError then reads the
 * driver's result code and fills the text that errorText returns. Device settings come from shared
 * preferences, falling back to the settings read from a temporary driver instance.
 */
package app.banks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.teltaria.vvsorders.MainActivity;
import com.obvonex.drivers.fptr.Fptr;
import com.obvonex.drivers.fptr.IFptr;
import com.obvonex.drivers.usbres.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All instances share the static driver field, so an init or destroy through any one of them
 * changes what every other instance sees.
 */
public class FptrBridge {
  /**
   * Null until init succeeds, and null again after destroy or a failed init; being static, it
   * outlives any single FptrBridge.
   */
  public static IFptr driver;
  private Context context;
  /**
   * Text of the last failure found by lastError; it is empty when lastError last saw a
   * non-negative result code.
   */
  private String error;

  public FptrBridge(Context context) {
    this.context = context;
    // Starts empty so errorText returns an empty string before lastError has ever been called.
    error = "";
  }

  /**
   * Builds a throwaway driver only to read its device settings string, then destroys it right away
   * so it does not stay open beside the shared driver.
   */
  private String readDeviceSettings() {
    IFptr fptr = new Fptr();
    fptr.create(context);
    String s = fptr.get_DeviceSettings();
    fptr.destroy();
    return s;
  }

  private String loadDeviceSettings() {
    SharedPreferences sp = context.getSharedPreferences("FPTR_PREFERENCES", Context.MODE_PRIVATE);
    // Java evaluates the default argument before getString runs, so readDeviceSettings creates and
    // destroys a temporary driver on every call, even when a value saved under ECR_DEVICE_SETTINGS
    // exists and is the one returned.
    return sp.getString("ECR_DEVICE_SETTINGS", readDeviceSettings());
  }


  /* интерфейс драйвера */

  @JavascriptInterface
  public boolean Buy() {
    // Each action wrapper from here on follows this pattern: a zero or positive driver result
    // becomes true and a negative one becomes false. The cause of a failure is only available
    // through a later lastError call.
    return driver.Buy() >= 0;
  }

  @JavascriptInterface
  public boolean BuyCorrection() {
    return driver.BuyCorrection() >= 0;
  }

  @JavascriptInterface
  public boolean BuyReturn() {
    return driver.BuyReturn() >= 0;
  }

  @JavascriptInterface
  public boolean BuyReturnCorrection() {
    return driver.BuyReturnCorrection() >= 0;
  }

  @JavascriptInterface
  public boolean CancelCheck() {
    return driver.CancelCheck() >= 0;
  }

  @JavascriptInterface
  public boolean CashIncome() {
    return driver.CashIncome() >= 0;
  }

  @JavascriptInterface
  public boolean CashOutcome() {
    return driver.CashOutcome() >= 0;
  }

  @JavascriptInterface
  public boolean CloseSession() {
    // Delegates to reportZ, so closing a session switches to mode 3 and runs report type 1; a
    // failing step returns false before the report runs.
    return reportZ();
  }

  @JavascriptInterface
  public boolean Correction() {
    return driver.Correction() >= 0;
  }

  @JavascriptInterface
  public boolean FullCut() {
    return driver.FullCut() >= 0;
  }

  @JavascriptInterface
  public boolean GetRegister() {
    return driver.GetRegister() >= 0;
  }

  @JavascriptInterface
  public boolean GetStatus() {
    return driver.GetStatus() >= 0;
  }

  @JavascriptInterface
  public boolean OpenSession() {
    return driver.OpenSession() >= 0;
  }

  @JavascriptInterface
  public boolean PartialCut() {
    return driver.PartialCut() >= 0;
  }

  @JavascriptInterface
  public boolean PrintFooter() {
    // Runs PrintFooter in whatever mode the driver is currently in; the lowercase printFooter
    // below switches to mode 2 first.
    return driver.PrintFooter() >= 0;
  }

  @JavascriptInterface
  public boolean PrintHeader() {
    return driver.PrintHeader() >= 0;
  }

  @JavascriptInterface
  public boolean PrintLastCheckCopy() {
    return driver.PrintLastCheckCopy() >= 0;
  }

  @JavascriptInterface
  public boolean PrintPicture() {
    return driver.PrintPicture() >= 0;
  }

  @JavascriptInterface
  public boolean PrintPictureByNumber() {
    return driver.PrintPictureByNumber() >= 0;
  }

  @JavascriptInterface
  public boolean ReadFiscalProperty() {
    return driver.ReadFiscalProperty() >= 0;
  }

  @JavascriptInterface
  public boolean Registration() {
    return driver.Registration() >= 0;
  }

  @JavascriptInterface
  public boolean Return() {
    return driver.Return() >= 0;

  }

  @JavascriptInterface
  public boolean ReturnCorrection() {
    return driver.ReturnCorrection() >= 0;
  }

  @JavascriptInterface
  public boolean WriteFiscalProperty() {
    return driver.WriteFiscalProperty() >= 0;
  }

  @JavascriptInterface
  public boolean charge(double summ, int discountType, int destination) {
    // The steps stop at the first setter that returns a negative value, so Charge runs only after
    // the sum, discount type and destination have all been accepted.
    if (driver.put_Summ(summ) < 0)
      return false;
    if (driver.put_DiscountType(discountType) < 0)
      return false;
    if (driver.put_Destination(destination) < 0)
      return false;
    return driver.Charge() >= 0;
  }

  @JavascriptInterface
  public boolean closeCheck(int typeClose) {
    // Close type is staged first, and CloseCheck runs only if the driver accepted it.
    if (driver.put_TypeClose(typeClose) < 0)
      return false;
    return driver.CloseCheck() >= 0;
  }

  @JavascriptInterface
  public void destroy() {
    // The null check lets destroy run twice or before init; the field is cleared either way, so
    // the next init builds a fresh driver.
    if (driver != null)
      driver.destroy();
    driver = null;
  }

  @JavascriptInterface
  public boolean discount(double summ, int discountType, int destination) {
    // Same staging as charge, in the same order, but it ends in Discount instead of Charge.
    if (driver.put_Summ(summ) < 0)
      return false;
    if (driver.put_DiscountType(discountType) < 0)
      return false;
    if (driver.put_Destination(destination) < 0)
      return false;
    return driver.Discount() >= 0;
  }

  @JavascriptInterface
  public String errorText() {
    // Returns the text stored by the most recent lastError call and does not query the driver
    // itself, so call lastError first to refresh it.
    return error;
  }

  @JavascriptInterface
  public int get_AdvancedMode() {
    // Getters like this pass the driver's current value straight through, with no conversion and
    // no success flag.
    return driver.get_AdvancedMode();
  }

  @JavascriptInterface
  public String get_Build() {
    return driver.get_Build();
  }

  @JavascriptInterface
  public double get_Change() {
    return driver.get_Change();
  }

  @JavascriptInterface
  public int get_CharLineLength() {
    return driver.get_CharLineLength();
  }

  @JavascriptInterface
  public double get_ChargeInSession() {
    return driver.get_ChargeInSession();
  }

  @JavascriptInterface
  public int get_CheckNumber() {
    return driver.get_CheckNumber();
  }

  @JavascriptInterface
  public boolean get_CheckPaperPresent() {
    return driver.get_CheckPaperPresent();
  }

  @JavascriptInterface
  public int get_CheckState() {
    return driver.get_CheckState();
  }

  @JavascriptInterface
  public int get_CheckType() {
    return driver.get_CheckType();
  }

  @JavascriptInterface
  public boolean get_ControlPaperPresent() {
    return driver.get_ControlPaperPresent();
  }

  @JavascriptInterface
  public int get_Count() {
    return driver.get_Count();
  }

  @JavascriptInterface
  public boolean get_CoverOpened() {
    return driver.get_CoverOpened();
  }

  @JavascriptInterface
  public String get_Date() {
    // A null from the driver becomes an empty string; otherwise the value is formatted year first
    // with a 24-hour clock.
    Date d = driver.get_Date();
    if (d==null)
      return "";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(d);
  }

  @JavascriptInterface
  public Date get_Date1() {
    // Returns the raw Date object, unlike get_Date, which formats it as text.
    return driver.get_Date();
  }

  @JavascriptInterface
  public String get_DeviceDescription() {
    return driver.get_DeviceDescription();
  }

  @JavascriptInterface
  public double get_DiscountInSession() {
    return driver.get_DiscountInSession();
  }

  @JavascriptInterface
  public int get_DocNumber() {
    return driver.get_DocNumber();
  }

  @JavascriptInterface
  public boolean get_DrawerOpened() {
    return driver.get_DrawerOpened();
  }

  @JavascriptInterface
  public int get_FNError() {
    return driver.get_FNError();
  }

  @JavascriptInterface
  public int get_FNState() {
    return driver.get_FNState();
  }

  @JavascriptInterface
  public boolean get_Fiscal() {
    return driver.get_Fiscal();
  }

  @JavascriptInterface
  public int get_FiscalPropertyNumber() {
    return driver.get_FiscalPropertyNumber();
  }

  @JavascriptInterface
  public boolean get_FiscalPropertyPrint() {
    return driver.get_FiscalPropertyPrint();
  }

  @JavascriptInterface
  public String get_FiscalPropertyValue() {
    return driver.get_FiscalPropertyValue();
  }

  @JavascriptInterface
  public String get_INN() {
    return driver.get_INN();
  }

  @JavascriptInterface
  public int get_JrnCharLineLength() {
    return driver.get_JrnCharLineLength();
  }

  @JavascriptInterface
  public int get_JrnPixelLineLength() {
    return driver.get_JrnPixelLineLength();
  }

  @JavascriptInterface
  public int get_LogicalNumber() {
    return driver.get_LogicalNumber();
  }

  @JavascriptInterface
  public String get_MachineNumber() {
    return driver.get_MachineNumber();
  }

  @JavascriptInterface
  public int get_Mode() {
    return driver.get_Mode();
  }

  @JavascriptInterface
  public int get_Model() {
    return driver.get_Model();
  }

  @JavascriptInterface
  public int get_NetworkError() {
    return driver.get_NetworkError();
  }

  @JavascriptInterface
  public int get_OFDError() {
    return driver.get_OFDError();
  }

  @JavascriptInterface
  public int get_Operator() {
    return driver.get_Operator();
  }

  @JavascriptInterface
  public boolean get_OutOfPaper() {
    return driver.get_OutOfPaper();
  }

  @JavascriptInterface
  public int get_PixelLineLength() {
    return driver.get_PixelLineLength();
  }

  @JavascriptInterface
  public int get_PowerSupplyState() {
    return driver.get_PowerSupplyState();
  }

  @JavascriptInterface
  public double get_PowerSupplyValue() {
    return driver.get_PowerSupplyValue();
  }

  @JavascriptInterface
  public boolean get_PrinterConnectionFailed() {
    return driver.get_PrinterConnectionFailed();
  }

  @JavascriptInterface
  public boolean get_PrinterCutMechanismError() {
    return driver.get_PrinterCutMechanismError();
  }

  @JavascriptInterface
  public boolean get_PrinterMechanismError() {
    return driver.get_PrinterMechanismError();
  }

  @JavascriptInterface
  public boolean get_PrinterOverheatError() {
    return driver.get_PrinterOverheatError();
  }

  @JavascriptInterface
  public int get_RcpCharLineLength() {
    return driver.get_RcpCharLineLength();
  }

  @JavascriptInterface
  public int get_RcpPixelLineLength() {
    return driver.get_RcpPixelLineLength();
  }

  @JavascriptInterface
  public double get_Remainder() {
    return driver.get_Remainder();
  }

  @JavascriptInterface
  public String get_SerialNumber() {
    return driver.get_SerialNumber();
  }

  @JavascriptInterface
  public int get_Session() {
    return driver.get_Session();
  }

  @JavascriptInterface
  public boolean get_SessionOpened() {
    return driver.get_SessionOpened();
  }

  @JavascriptInterface
  public int get_SlipCharLineLength() {
    return driver.get_SlipCharLineLength();
  }

  @JavascriptInterface
  public int get_SlipPixelLineLength() {
    return driver.get_SlipPixelLineLength();
  }

  @JavascriptInterface
  public int get_SlotNumber() {
    return driver.get_SlotNumber();
  }

  @JavascriptInterface
  public double get_Summ() {
    return driver.get_Summ();
  }

  @JavascriptInterface
  public int get_SummPointPosition() {
    return driver.get_SummPointPosition();
  }

  @JavascriptInterface
  public String get_Time() {
    // Same null handling as get_Date, but only the time part is formatted, so hour 9, minute 5 and
    // second 7 give 09:05:07.
    Date d = driver.get_Time();
    if (d==null)
      return "";
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    return sdf.format(d);
  }

  @JavascriptInterface
  public Date get_Time1() {
    // Raw Date counterpart of get_Time, with no formatting and no null replacement.
    return driver.get_Time();
  }

  @JavascriptInterface
  public double get_Value() {
    return driver.get_Value();
  }

  @JavascriptInterface
  public String get_VerHi() {
    return driver.get_VerHi();
  }

  @JavascriptInterface
  public String get_VerLo() {
    return driver.get_VerLo();
  }

  @JavascriptInterface
  public boolean init() {
    // A second init keeps the existing driver and its settings untouched; it only repeats the
    // notice lines when the pro level is 0, and it reports success.
    if (driver!=null) {
      if (MainActivity.getProLevel(context)==0) {
        // Prints the app name followed by a decoded suffix, then a decoded second line and an
        // empty line, all through printStr on the shared driver.
        printStr(context.getString(R.string.app_name) +
            new String(Base64.decode("IERFTU8=",Base64.DEFAULT)));
        printStr(new String(Base64.decode("aHR0cDovL1Z2cy5ydQ==",Base64.DEFAULT)));
        printStr("");
      }
      // Returns true without checking whether the notice lines printed.
      return true;
    }
    driver = new Fptr();
    try {
      driver.create(context);
      // Each failure path destroys the half-built driver and clears the field, so a later init
      // starts from scratch instead of reusing a driver in an unknown state.
      if (driver.put_DeviceSettings(loadDeviceSettings()) < 0) {
        driver.destroy();
        driver = null;
        return false;
      }
      if (driver.put_DeviceEnabled(true) < 0) {
        driver.destroy();
        driver = null;
        return false;
      }
    } catch (Exception e) {
      // Any exception from create or from the setters is shown in a long toast using its string
      // form; the driver is then released the same way as on a negative result.
      Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
      if (driver != null) driver.destroy();
      driver = null;
      return false;
    }
    // The notice lines go out only after the device is enabled, and their print results are not
    // checked, so init returns true even if they fail.
    if (MainActivity.getProLevel(context)==0) {
      printStr(context.getString(R.string.app_name) +
          new String(Base64.decode("IERFTU8=",Base64.DEFAULT)));
      printStr(new String(Base64.decode("aHR0cDovL1Z2cy5ydQ==",Base64.DEFAULT)));
      printStr("");
    }
    return true;
  }

  @JavascriptInterface
  public int lastError() {
    // Clears the old text first, so a non-negative code leaves error empty instead of keeping a
    // stale message.
    error = "";
    int err = driver.get_ResultCode();
    if (err<0) {
      String descr = driver.get_ResultDescription();
      String badParamDescr = null;
      // For code -6 the bad-parameter description is preferred, and a null from it falls back to
      // the general description. For example, -6 with a non-null bad-parameter text stores that
      // text, while any other negative code always stores the result description.
      if (err==-6)
        badParamDescr = driver.get_BadParamDescription();
      if (badParamDescr!=null)
        error = badParamDescr;
      else
        error = descr;
    }
    // Returns the raw code, so the JavaScript side can branch on the exact value as well as read
    // errorText.
    return err;
  }

  @JavascriptInterface
  public boolean openCheck(int checkType) {
    // Always prints the check and passes an empty contact, so openCheck2 skips the fiscal property
    // block.
    return openCheck2(checkType, true, "");
  }

  @JavascriptInterface
  public boolean openCheck2(int checkType, boolean printCheck, String email_or_phone) {
    // Mode 1 is set only when the driver reports a different mode, but SetMode runs every time,
    // and a failure there returns false before the check type is set.
    if (driver.get_Mode() != 1) {
      if (driver.put_Mode(1) < 0)
        return false;
    }
    if (driver.SetMode() < 0)
      return false;

    if (driver.put_CheckType(checkType) < 0)
      return false;

    // The result of put_PrintCheck is not checked, so OpenCheck runs whatever that setter
    // returned.
    driver.put_PrintCheck(printCheck);
    if (driver.OpenCheck() < 0)
      return false;

    // The contact goes in as fiscal property 1008, type 5, only when the check is not printed and
    // the string is non-null and non-empty. A failure there returns false with the check left open.
    if (!printCheck) {
      if (email_or_phone != null) {
        if (email_or_phone.length()>0) {
          if (driver.put_FiscalPropertyNumber(1008) < 0)
            return false;
          if (driver.put_FiscalPropertyType(5) < 0)
            return false;
          if (driver.put_FiscalPropertyValue(email_or_phone) < 0)
            return false;
          if (driver.WriteFiscalProperty() < 0)
            return false;
        }
      }
    }
    return true;
  }

  @JavascriptInterface
  public boolean payment(double summ, int typeClose) {
    // The sum is staged before the close type, and then Payment runs; the first negative setter
    // result returns false without paying.
    if (driver.put_Summ(summ) < 0)
      return false;
    if (driver.put_TypeClose(typeClose) < 0)
      return false;
    return driver.Payment() >= 0;
  }

  @JavascriptInterface
  public boolean printBarcode(int type_barcode, String barcode_value, double barcode_scale) {
    // Uses alignment 1, the same value printStr passes to printText.
    if (driver.put_Alignment(1) < 0)
      return false;
    if (driver.put_BarcodeType(type_barcode) < 0)
      return false;
    if (driver.put_Barcode(barcode_value) < 0)
      return false;
    // Barcode type 4 gets height 0 and every other type gets height 50. For example, a call with
    // type 4 runs put_Height(0) and then the same remaining setters as any other type.
    if (type_barcode == 4)
    {
      if (driver.put_Height(0) < 0)
        return false;
    }
    else
    {
      if (driver.put_Height(50) < 0)
        return false;
    }
    // Only the type, value and scale come from the caller; every remaining setter uses a fixed
    // value, and the first negative result returns false before PrintBarcode runs.
    if (driver.put_BarcodePrintType(2) < 0)
      return false;
    if (driver.put_PrintBarcodeText(false) < 0) // Текст под QR-кодом не нужен, он есть в штрихкоде
      return false;
    if (driver.put_BarcodeControlCode(true) < 0)
      return false;;
    if (driver.put_Scale(barcode_scale) < 0)
      return false;;
    if (driver.put_BarcodeCorrection(0) < 0) // Коррекция ошибок QR-кода
      return false;;
    if (driver.put_BarcodeColumns(3) < 0)                  // Кол-во столбцов матрицы QR-кода
      return false;;
    if (driver.put_BarcodeRows(1) < 0)
      return false;;
    if (driver.put_BarcodeProportions(50) < 0)  // Соотношения сторон QR-кода
      return false;;
    if (driver.put_BarcodeUseProportions(true) < 0)
      return false;;
    if (driver.put_BarcodePackingMode(0) < 0)
      return false;;
    if (driver.put_BarcodePixelProportions(300) < 0)
      return false;;
    return driver.PrintBarcode() >= 0;
  }

  @JavascriptInterface
  public boolean printFooter() {
    // Unlike PrintFooter, this variant switches the device to mode 2 first, and it fails if either
    // put_Mode or SetMode fails.
    if (driver.put_Mode(2) < 0)
      return false;
    if (driver.SetMode() < 0)
      return false;
    return driver.PrintFooter() >= 0;
  }

  @JavascriptInterface
  public boolean printStr(String s) {
    // Shorthand for printText with alignment 1 and wrap 2; init uses it for its notice lines.
    return printText(s,1,2);
  }

  @JavascriptInterface
  public boolean printText(String text, int alignment, int text_wrap) {
    // Caption, wrap and alignment are staged in that order, and PrintString runs only if all three
    // setters return zero or more.
    if (driver.put_Caption(text) < 0)
      return false;
    if (driver.put_TextWrap(text_wrap) < 0)
      return false;
    if (driver.put_Alignment(alignment) < 0)
      return false;
    return driver.PrintString() >= 0;
  }

  @JavascriptInterface
  public boolean put_Alignment(int new_alignment) {
    // Setter wrappers like this stage one driver property and report whether the driver accepted
    // it; the staged value is read by whichever action is called next.
    return driver.put_Alignment(new_alignment) >= 0;
  }

  @JavascriptInterface
  public boolean put_Caption(java.lang.String new_caption) {
    return driver.put_Caption(new_caption) >= 0;
  }

  @JavascriptInterface
  public boolean put_CheckType(int new_checkType) {
    return driver.put_CheckType(new_checkType) >= 0;
  }

  @JavascriptInterface
  public boolean put_Count(int new_count) {
    return driver.put_Count(new_count) >= 0;
  }

  @JavascriptInterface
  public boolean put_CounterDimension(int new_counterDimension) {
    return driver.put_CounterDimension(new_counterDimension) >= 0;
  }

  @JavascriptInterface
  public boolean put_CounterType(int new_counterType) {
    return driver.put_CounterType(new_counterType) >= 0;
  }

  @JavascriptInterface
  public boolean put_Department(int new_department) {
    return driver.put_Department(new_department) >= 0;
  }

  @JavascriptInterface
  public boolean put_Destination(int new_destination) {
    return driver.put_Destination(new_destination) >= 0;
  }

  @JavascriptInterface
  public boolean put_DiscountNumber(int new_discountNumber) {
    return driver.put_DiscountNumber(new_discountNumber) >= 0;
  }

  @JavascriptInterface
  public boolean put_DiscountType(int new_discountType) {
    return driver.put_DiscountType(new_discountType) >= 0;
  }

  @JavascriptInterface
  public boolean put_FileName(String new_fileName) {
    return driver.put_FileName(new_fileName) >= 0;
  }

  @JavascriptInterface
  public boolean put_FiscalPropertyNumber(int new_fiscalPropertyNumber) {
    return driver.put_FiscalPropertyNumber(new_fiscalPropertyNumber) >= 0;
  }

  @JavascriptInterface
  public boolean put_FiscalPropertyPrint(boolean new_fiscalPropertyPrint) {
    return driver.put_FiscalPropertyPrint(new_fiscalPropertyPrint) >= 0;
  }

  @JavascriptInterface
  public boolean put_FiscalPropertyType(int new_fiscalPropertyType) {
    return driver.put_FiscalPropertyType(new_fiscalPropertyType) >= 0;
  }

  @JavascriptInterface
  public boolean put_FiscalPropertyUser(boolean new_fiscalPropertyUser) {
    return driver.put_FiscalPropertyUser(new_fiscalPropertyUser) >= 0;
  }

  @JavascriptInterface
  public boolean put_FiscalPropertyValue(java.lang.String new_fiscalPropertyValue) {
    return driver.put_FiscalPropertyValue(new_fiscalPropertyValue) >= 0;
  }

  @JavascriptInterface
  public boolean put_FontBold(boolean new_fontBold) {
    return driver.put_FontBold(new_fontBold) >= 0;
  }

  @JavascriptInterface
  public boolean put_FontDblHeight(boolean new_fontDblHeight) {
    return driver.put_FontDblHeight(new_fontDblHeight) >= 0;
  }

  @JavascriptInterface
  public boolean put_FontDblWidth(boolean new_fontDblWidth) {
    return driver.put_FontDblWidth(new_fontDblWidth) >= 0;
  }

  @JavascriptInterface
  public boolean put_FontNegative(boolean new_fontNegative) {
    return driver.put_FontNegative(new_fontNegative) >= 0;
  }

  @JavascriptInterface
  public boolean put_FontUnderline(boolean new_fontUnderline) {
    return driver.put_FontUnderline(new_fontUnderline) >= 0;
  }

  @JavascriptInterface
  public boolean put_JournalBrightness(int new_journalBrightness) {
    return driver.put_JournalBrightness(new_journalBrightness) >= 0;
  }

  @JavascriptInterface
  public boolean put_JournalFont(int new_journalFont) {
    return driver.put_JournalFont(new_journalFont) >= 0;
  }

  @JavascriptInterface
  public boolean put_JournalFontHeight(int new_journalFontHeight) {
    return driver.put_JournalFontHeight(new_journalFontHeight) >= 0;
  }

  @JavascriptInterface
  public boolean put_JournalLinespacing(int new_journalLinespacing) {
    return driver.put_JournalLinespacing(new_journalLinespacing) >= 0;
  }

  @JavascriptInterface
  public boolean put_LeftMargin(int new_leftMargin) {
    return driver.put_LeftMargin(new_leftMargin) >= 0;
  }

  @JavascriptInterface
  public boolean put_Name(java.lang.String new_name) {
    return driver.put_Name(new_name) >= 0;
  }

  @JavascriptInterface
  public boolean put_OperationType(int new_operationType) {
    return driver.put_OperationType(new_operationType) >= 0;
  }

  @JavascriptInterface
  public boolean put_Operator(int new_operator) {
    return driver.put_Operator(new_operator) >= 0;
  }

  @JavascriptInterface
  public boolean put_PictureNumber(int new_pictureNumber) {
    return driver.put_PictureNumber(new_pictureNumber) >= 0;
  }

  @JavascriptInterface
  public boolean put_PositionPaymentType(int new_paymentType) {
    return driver.put_PositionPaymentType(new_paymentType) >= 0;
  }

  @JavascriptInterface
  public boolean put_PositionSum(double new_sum) {
    return driver.put_PositionSum(new_sum) >= 0;
  }

  @JavascriptInterface
  public boolean put_PositionType(int new_positionType) {
    return driver.put_PositionType(new_positionType) >= 0;
  }

  @JavascriptInterface
  public boolean put_PowerSupplyType(int new_powerSupplyType) {
    return driver.put_PowerSupplyType(new_powerSupplyType) >= 0;
  }

  @JavascriptInterface
  public boolean put_Price(double new_price) {
    return driver.put_Price(new_price) >= 0;
  }

  @JavascriptInterface
  public boolean put_PrintCheck(boolean new_printCheck) {
    return driver.put_PrintCheck(new_printCheck) >= 0;
  }

  @JavascriptInterface
  public boolean put_PrintPurpose(int new_printPurpose) {
    return driver.put_PrintPurpose(new_printPurpose) >= 0;
  }

  @JavascriptInterface
  public boolean put_Quantity(double new_quantity) {
    return driver.put_Quantity(new_quantity) >= 0;
  }

  @JavascriptInterface
  public boolean put_ReceiptBrightness(int new_receiptBrightness) {
    return driver.put_ReceiptBrightness(new_receiptBrightness) >= 0;
  }

  @JavascriptInterface
  public boolean put_ReceiptFont(int new_receiptFont) {
    return driver.put_ReceiptFont(new_receiptFont) >= 0;
  }

  @JavascriptInterface
  public boolean put_ReceiptFontHeight(int new_receiptFontHeight) {
    return driver.put_ReceiptFontHeight(new_receiptFontHeight) >= 0;
  }

  @JavascriptInterface
  public boolean put_ReceiptLinespacing(int new_receiptLinespacing) {
    return driver.put_ReceiptLinespacing(new_receiptLinespacing) >= 0;
  }

  @JavascriptInterface
  public boolean put_RegisterNumber(int new_registerNumber) {
    return driver.put_RegisterNumber(new_registerNumber) >= 0;
  }

  @JavascriptInterface
  public boolean put_Scale(double new_scale) {
    return driver.put_Scale(new_scale) >= 0;
  }

  @JavascriptInterface
  public boolean put_StepCounterType(int new_stepCounterType) {
    return driver.put_StepCounterType(new_stepCounterType) >= 0;
  }

  @JavascriptInterface
  public boolean put_Summ(double new_summ) {
    return driver.put_Summ(new_summ) >= 0;
  }

  @JavascriptInterface
  public boolean put_TaxMode(int new_taxMode) {
    return driver.put_TaxMode(new_taxMode) >= 0;
  }

  @JavascriptInterface
  public boolean put_TaxNumber(int new_taxNumber) {
    return driver.put_TaxNumber(new_taxNumber) >= 0;
  }

  @JavascriptInterface
  public boolean put_TaxSum(double new_taxSum) {
    return driver.put_TaxSum(new_taxSum) >= 0;
  }

  @JavascriptInterface
  public boolean put_TestMode(boolean new_testMode) {
    return driver.put_TestMode(new_testMode) >= 0;
  }

  @JavascriptInterface
  public boolean put_TextWrap(int new_textWrap) {
    return driver.put_TextWrap(new_textWrap) >= 0;
  }

  @JavascriptInterface
  public boolean put_TypeClose(int new_typeClose) {
    return driver.put_TypeClose(new_typeClose) >= 0;
  }

  @JavascriptInterface
  public boolean reg(String name, double price, double quantity) { // Регистрация
    // Text wrap is forced to 1 for the item name, unlike printStr, which uses 2; Registration runs
    // only after all four setters succeed.
    if (driver.put_Quantity(quantity) < 0) // Количество
      return false;
    if (driver.put_Price(price) < 0) // Цена
      return false;
    if (driver.put_TextWrap(1) < 0)
      return false;
    if (driver.put_Name(name) < 0) // наименование
      return false;
    return driver.Registration() >= 0;
  }

  @JavascriptInterface
  public boolean reg54(String name, double price, double quantity, double position_sum, int tax_number) { // Регистрация по 54 ФЗ
    // Adds a tax number and a position sum to the setters that reg uses, then calls the same
    // Registration.
    if (driver.put_TaxNumber(tax_number) < 0) // Номер налога
      return false;
    if (driver.put_Quantity(quantity) < 0) // Количество
      return false;
    if (driver.put_Price(price) < 0) // Цена
      return false;
    if (driver.put_PositionSum(position_sum) < 0) // стоимость позиции с учетом скидок и наценок
      return false;
    if (driver.put_TextWrap(1) < 0)
      return false;
    if (driver.put_Name(name) < 0) // наименование
      return false;
    return driver.Registration() >= 0;
  }

  @JavascriptInterface
  public boolean regFZ54(String name, double price, double quantity, int discountType, double summ, int tax_number) { // Регистрация по 54 ФЗ
    // Stages a discount type and sum along with the tax number, quantity, price, wrap and name;
    // unlike reg54, no position sum is set here.
    if (driver.put_DiscountType(discountType) < 0)
      return false;
    if (driver.put_Summ(summ) < 0)
      return false;
    if (driver.put_TaxNumber(tax_number) < 0) // Номер налога
      return false;
    if (driver.put_Quantity(quantity) < 0) // Количество
      return false;
    if (driver.put_Price(price) < 0) // Цена
      return false;
    if (driver.put_TextWrap(1) < 0)
      return false;
    if (driver.put_Name(name) < 0) // наименование
      return false;
    return driver.Registration() >= 0;
  }

  @JavascriptInterface
  public boolean report(int reportType) { // Отчет
    // Passes the report type through unchanged and does not change mode first, unlike reportX and
    // reportZ.
    if (driver.put_ReportType(reportType) < 0)
      return false;
    return driver.Report() >= 0;
  }

  @JavascriptInterface
  public boolean reportX() { // X отчет
    // Uses mode 2 and report type 2; printFooter switches to the same mode.
    if (driver.put_Mode(2) < 0)
      return false;
    if (driver.SetMode() < 0)
      return false;
    if (driver.put_ReportType(2) < 0)
      return false;
    return driver.Report() >= 0;
  }

  @JavascriptInterface
  public boolean reportZ() { // Z отчет
    // Uses mode 3 and report type 1; CloseSession delegates here.
    if (driver.put_Mode(3) < 0)
      return false;
    if (driver.SetMode() < 0)
      return false;
    if (driver.put_ReportType(1) < 0)
      return false;
    return driver.Report() >= 0;
  }

  @JavascriptInterface
  public boolean setMode(int mode) {
    // SetMode runs only when put_Mode accepted the value, so an invalid mode returns false without
    // a mode switch.
    if (driver.put_Mode(mode) < 0)
      return false;
    return driver.SetMode()>=0;
  }

  @JavascriptInterface
  public boolean setPass(String pass) {
    // Passes the password string to the driver as is, without a mode change or any check of its
    // content.
    return driver.put_UserPassword(pass)>=0;
  }
}
