/*
 * Document holds the document-level settings of a PDF (information entries, page layout, page mode
 * and opening zoom, forms, outlines, signatures, output intents, tagging and extensions) and turns
 * them into bytes by passing itself to a DocumentWriter created for its PdfFormat. writeInfo and
 * writeCatalog take that writer and emit the information dictionary and the catalog;
 * drawRootEntries fills the catalog from the same fields. The draw and drawToWeb methods stream an
 * unsigned document straight out. When a signature was added they buffer the whole file in
 * buildSignedBytes and patch each signature region in place. A static initializer reads a
 * properties resource that supplies the producer string and the version numbers. Each optional
 * feature used ORs bits into licenseFlags, which isUnlicensed checks against LicenseManager.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.forms.Form;
import com.dravomex.dynamicpdf.forms.FormField;
import com.dravomex.dynamicpdf.forms.FormFieldList;
import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.io.forms.HexEncoder;
import com.dravomex.dynamicpdf.xmp.XmpMetadata;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Represents a PDF file and maintains the drawing of the document.</p>
 */
public class Document 
{  
  /**
   * Built once at class load by decoding each entry in turn. Later code reads entries only by
   * index, such as strings[9] as the split pattern for versions and field paths and strings[26] as
   * a response header name, so the order of the entries is part of the contract.
   */
  private static String[] strings = { decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
      decodeString( prepareChars( "" ) ) };

  // Reverses the XOR masking applied to the stored string constants.
  private static String decodeString( char[] chars )
  {
    // The mask depends only on the position modulo 5, so positions 0, 5, 10 share one mask; for
    // example index 7 gives 7 % 5 = 2 and is XORed with 0x27. XOR undoes itself, so running the
    // same masks twice restores the input.
    for ( int i = 0, length = chars.length; i < length; i++ ) {
      switch ( i % 5 ) {
        case 0:
          chars[i] ^= 0x06;
          break;
        case 1:
          chars[i] ^= 0x66;
          break;
        case 2:
          chars[i] ^= 0x27;
          break;
        case 3:
          chars[i] ^= 0x0A;
          break;
        default:
          chars[i] ^= 0x73;
          break;
      }
    }
    // The array passed in is changed in place. Interning makes equal decoded values share one
    // String instance.
    return new String( chars ).intern();
  }

  /**
   * Copies the value into a fresh char array for decodeString to change. A one-character value
   * also gets 0x73 on its first char here, on top of the 0x06 decodeString applies at index 0, so
   * its net mask differs from the mask used for longer values.
   */
  private static char[] prepareChars( String value )
  {
    char[] chars = value.toCharArray();
    if ( chars.length < 2 )
      chars[0] ^= 0x73;
    return chars;
  }
  
  /**
   * Name written in front of the XMP metadata reference by writeMetadata; it is protected so
   * subclasses that override writeMetadata can reuse it.
   */
  protected static byte[] text_Metadata = { }; //$NON-NLS-1$

  /**
   * Written by drawRootEntries directly before writeOpenAction adds the destination array.
   */
  static byte[] openActionKey = { };

  /**
   * Read by the pdfVersion field initializer, so setDefaultPdfVersion affects only documents
   * constructed after the call.
   */
  private static PdfVersion defaultPdfVersion = PdfVersion.v1_4;

  /**
   * Read by the pdfFormat field initializer in the same way, so changing it leaves existing
   * documents as they are.
   */
  private static PdfFormat defaultPdfFormat = PdfFormat.SINGLEPASS;

  /**
   * The information dictionary keys below are written by writeInfo in this order, each followed by
   * its text value.
   */
  private static byte[] authorKey = { }; //$NON-NLS-1$
  private static byte[] creatorKey = { }; //$NON-NLS-1$
  private static byte[] keywordsKey = { }; //$NON-NLS-1$
  private static byte[] subjectKey = { }; //$NON-NLS-1$
  private static byte[] titleKey = { }; //$NON-NLS-1$
  private static byte[] producerKey = { }; //$NON-NLS-1$
  private static byte[] creationDateKey = { }; //$NON-NLS-1$

  /**
   * writePageLayout writes this key with one of the six values that follow, chosen by the
   * PageLayout value 0 through 5.
   */
  private static byte[] pageLayoutKey = { }; //$NON-NLS-1$
  private static byte[] oneColumnValue = { }; //$NON-NLS-1$
  private static byte[] singlePageValue = { }; //$NON-NLS-1$
  private static byte[] twoColumnLeftValue = { }; //$NON-NLS-1$
  private static byte[] twoColumnRightValue = { }; //$NON-NLS-1$
  private static byte[] twoPageLeftValue = { }; //$NON-NLS-1$
  private static byte[] twoPageRightValue = { }; //$NON-NLS-1$

  /**
   * writePageMode pairs this key with one of these values; pageModeNoneValue further down serves
   * the same method.
   */
  private static byte[] pageModeKey = { }; //$NON-NLS-1$
  private static byte[] pageModeFullScreenValue = { }; //$NON-NLS-1$
  private static byte[] pageModeThumbsValue = { }; //$NON-NLS-1$
  private static byte[] pageModeOutlinesValue = { }; //$NON-NLS-1$
  private static byte[] pageModeAttachmentsValue = { }; //$NON-NLS-1$
  private static byte[] pageModeOptionalContentValue = { }; //$NON-NLS-1$

  private static byte[] acroFormKey = { }; //$NON-NLS-1$

  /**
   * Destination names for writeOpenAction, one for each PageZoom value 0 through 4.
   */
  private static byte[] destinationXyzValue = { 0x58, 0x59, 0x5A }; //$NON-NLS-1$
  private static byte[] destinationFitValue = { }; //$NON-NLS-1$
  private static byte[] destinationFitHValue = { }; //$NON-NLS-1$
  private static byte[] destinationFitVValue = { }; //$NON-NLS-1$
  private static byte[] destinationFitBValue = { }; //$NON-NLS-1$

  /**
   * typeKey and catalogValue open the catalog in writeCatalog; the following keys are used by
   * drawRootEntries.
   */
  private static byte[] typeKey = { }; //$NON-NLS-1$
  private static byte[] catalogValue = { }; //$NON-NLS-1$
  private static byte[] outlinesKey = { }; //$NON-NLS-1$
  private static byte[] pagesKey = { }; //$NON-NLS-1$
  private static byte[] namesKey = { }; //$NON-NLS-1$
  private static byte[] pageModeNoneValue = { }; //$NON-NLS-1$

  /**
   * Key of the permissions dictionary that drawRootEntries writes; each value that follows is
   * emitted with a true operand when its flag holds.
   */
  private static byte[] permissionsKey = { }; //$NON-NLS-1$
  private static byte[] docMdpPrintValue = { }; //$NON-NLS-1$
  private static byte[] docMdpCommentValue = { }; //$NON-NLS-1$
  private static byte[] docMdpFormValue = { }; //$NON-NLS-1$

  private static byte[] extensionsKey = { }; //$NON-NLS-1$

  private static int counter = 0;

  /**
   * Keys and values for the output-intent entries that writeTrapped selects by the pdfXVersion
   * value.
   */
  private static byte[] outputIntentKey = { }; //$NON-NLS-1$
  private static byte[] destOutputProfileKey = { }; //$NON-NLS-1$

  private static byte[] trappedKey = { }; //$NON-NLS-1$
  private static byte[] trappedTrueValue = { }; //$NON-NLS-1$
  private static byte[] trappedFalseValue = { }; //$NON-NLS-1$

  private static byte[] outputIntentValue1 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue1 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue2 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue3 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue4 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue5 = { }; //$NON-NLS-1$
  private static byte[] pdfXValue6 = { }; //$NON-NLS-1$

  /**
   * Used together when a certifying permission is set, so that the catalog points at the signature
   * of the matching field.
   */
  private static byte[] signatureRefKey = { }; //$NON-NLS-1$
  private static byte[] signatureDictKey = { }; //$NON-NLS-1$

  /**
   * Cached class whose resources hold the product properties; the static initializer loads it by
   * name only when it is still null.
   */
  static Class documentClass;

  /**
   * Built from the properties at class load; getProducer falls back to it and writeInfo writes its
   * encoded bytes.
   */
  private static String productString;

  /**
   * majorVersion, minorVersion and patchVersion hold the three dot-free parts of the version
   * property, each narrowed to a byte.
   */
  private static byte majorVersion;

  private static byte minorVersion;

  private static byte patchVersion;

  private static int buildNumber;

  /**
   * productBytes is the encoded form written into the Producer entry; productChars is the char
   * form returned by getProductChars.
   */
  private static byte[] productBytes;
  private static char[] productChars;

  static {
    // Any failure here, such as a missing resource or property, a non-numeric part or fewer than
    // three version parts, ends in a GeneratorException thrown from class initialization, so the
    // class cannot be used afterwards.
    try {
      Properties p = new Properties();
      // Properties.load receives a null stream when the resource is absent; the exception that
      // follows is caught below.
      p
          .load( ( documentClass = ( null == documentClass ? loadClass( decodeString( prepareChars( "" ) ) )
              : documentClass ) ).getResourceAsStream( decodeString( prepareChars( "" ) ) ) );
      if ( null != p ) {
        // Joins two trimmed properties around a fixed separator; a missing property makes trim
        // throw, which the generic catch reports.
        productString = new StringBuffer( p.getProperty( decodeString( prepareChars( "" ) ) ).trim() )
            .append( decodeString( prepareChars( "" ) ) )
            .append( p.getProperty( decodeString( prepareChars( "" ) ) ).trim() )
            .toString();

        // The version property is split with strings[9] as a regular expression. Only the first
        // three parts are read and later parts are ignored.
        String[] versionParts = p.getProperty( decodeString( prepareChars( "" ) ) ).trim().split(
            strings[9] );
        // Casting to byte wraps values above 127, for example 200 becomes -56.
        majorVersion = ( byte ) Integer.parseInt( versionParts[0] );
        minorVersion = ( byte ) Integer.parseInt( versionParts[1] );
        patchVersion = ( byte ) Integer.parseInt( versionParts[2] );

        buildNumber = Integer.parseInt( p.getProperty( decodeString( prepareChars( "" ) ) ) );
      }

      // A build number of zero or less leaves productString as built above; a positive one is
      // appended after a separator.
      if ( buildNumber > 0 )
        productString = new StringBuffer( productString ).append( decodeString( prepareChars( "" ) ) )
            .append( buildNumber ).append( "" ).toString();

      // The charset name is decoded at runtime; an unknown name raises
      // UnsupportedEncodingException, which is reported with its own message.
      productBytes = productString.getBytes( decodeString( prepareChars( "" ) ) );
      productChars = productString.toCharArray();
    } catch ( UnsupportedEncodingException e ) {
      throw new GeneratorException( new StringBuffer( decodeString( prepareChars( "" ) ) ).append( e )
          .toString() );

    } catch ( Exception e ) {
      throw new GeneratorException( new StringBuffer( decodeString( prepareChars( "" ) ) ).append( e )
          .toString() );
    }
  }

  /**
   * Set only by certify. A non-zero value makes drawRootEntries write the signature reference into
   * the catalog.
   */
  private CertifyingPermission certifyingPermission;

  /**
   * May stay null; a tagged document gets a fresh instance at draw time, and a non-null value adds
   * an extensions reference to the catalog and can trigger the permissions dictionary.
   */
  private ExtensionsInfo extensions;

  private XmpMetadata xmpMetadata;

  private PageList pages = new PageList();

  private ViewerPreferences viewerPreferences = new ViewerPreferences();

  private Template template = null;

  private Template stampTemplate = null;

  private OutlineList outlines = new OutlineList( null );

  /**
   * The defaults for zoom, mode and layout decide the open action, the page mode entry and the
   * page layout entry when the user sets nothing.
   */
  private PageZoom initialPageZoom = PageZoom.RETAIN;

  private PageMode initialPageMode = PageMode.AUTO;

  private PageLayout initialPageLayout = PageLayout.SINGLE_PAGE;

  private Security security = null;

  private Form form = null;

  /**
   * Passed to the writer's getPageObject when the open action is written; it starts at 1.
   */
  private int initialPage = 1;

  private String author = ""; //$NON-NLS-1$

  /**
   * null means the product string is used as producer, both by getProducer and by writeInfo.
   */
  private String producer = null;

  private String creator = ""; //$NON-NLS-1$

  private String keywords = ""; //$NON-NLS-1$

  private String subject = ""; //$NON-NLS-1$

  private String title = ""; //$NON-NLS-1$

  private String language = null;

  /**
   * Kept within 0 to 9 by setCompressionLevel; the default is 6.
   */
  private int compressionLevel = 6;

  /**
   * Bitmask of required license levels; requireLicense only ORs bits in and nothing clears them.
   */
  private int licenseFlags = 0x00;

  private PdfVersion pdfVersion = defaultPdfVersion;

  private PdfFormat pdfFormat = defaultPdfFormat;

  private DocumentJavaScriptList javaScripts = null;

  private com.dravomex.dynamicpdf.merger.MergeSource mergeSource = null;

  private PrepressSettings prepress = null;

  private EmbeddedFileList embeddedFiles = null;

  /**
   * Used only while pdfXProfile is null; once a profile is set, getPdfXVersion and writeTrapped go
   * by the profile instead.
   */
  private PdfXVersion pdfXVersion = PdfXVersion.NONE;

  private Trapped trapped = Trapped.UNKNOWN;

  private OutputIntentList outputIntents = null;

  private com.dravomex.dynamicpdf.merger.OutputIntentProfile pdfXProfile = null;

  private com.dravomex.dynamicpdf.merger.OutputIntentProfile pdfXProfileSecondary = null;

  /**
   * Set at construction and used for both date strings that writeInfo and writeTrapped write.
   */
  private Date creationDate = new java.util.Date();

  private PortfolioCollection portfolio = null;

  /**
   * Maps the signature field name to its CertifiedSignature. It stays null until sign is called,
   * and sign allows only one entry.
   */
  private Hashtable signatures = null;

  private TagOptions tagOptions = null;

  private int licenseMark = 0x00;

  /**
   * True by default, which enables the print permission entry whenever the permissions dictionary
   * is written.
   */
  private boolean printAllowed = true;
  
  private boolean fieldsLocked = false;
  
  private boolean restricted = false;
  
  /**
   * Receives this document at construction; drawRootEntries has it draw its catalog entries.
   */
  private SectionList sections = new SectionList( this );
    
  int getCounter()
  {
    return counter;
  }
  
  /**
   * Turns the checked ClassNotFoundException into an Error. That Error is not caught by the static
   * initializer's catch of Exception, so a missing class stops class loading with
   * NoClassDefFoundError instead of GeneratorException.
   */
  static Class loadClass( String nm )
  {
    try {
      return Class.forName( nm );
    } catch ( ClassNotFoundException x ) {
      throw new NoClassDefFoundError( x.getMessage() );
    }
  }
  
  /**
   * Maps the layout value to a key/value name pair. A value outside 0 through 5 writes no entry at
   * all.
   */
  private void writePageLayout( DocumentWriter out )
  {
    switch ( initialPageLayout.getValue() ) {
      case 0x00000000:
        out.writeName( pageLayoutKey );
        out.writeName( singlePageValue );
        break;
      case 0x00000001:
        out.writeName( pageLayoutKey );
        out.writeName( oneColumnValue );
        break;
      case 0x00000002:
        out.writeName( pageLayoutKey );
        out.writeName( twoColumnLeftValue );
        break;
      case 0x00000003:
        out.writeName( pageLayoutKey );
        out.writeName( twoColumnRightValue );
        break;
      case 0x00000004:
        out.writeName( pageLayoutKey );
        out.writeName( twoPageLeftValue );
        break;
      case 0x00000005:
        out.writeName( pageLayoutKey );
        out.writeName( twoPageRightValue );
        break;
    }
  }

  /**
   * Each recognised mode value writes the key with its name. Values 5 and 6 are matched out of
   * numeric order, which changes nothing. An unmatched value writes no entry.
   */
  private void writePageMode( DocumentWriter out )
  {
    switch ( initialPageMode.getValue() ) {
      case 0x00000000:
        // outlines are only shown automatically when there are any
        if ( outlines.size() > 0 ) {
          out.writeName( pageModeKey );
          out.writeName( pageModeOutlinesValue );
        }
        break;
      case 0x00000001:
        out.writeName( pageModeKey );
        out.writeName( pageModeFullScreenValue );
        break;
      case 0x00000002:
        out.writeName( pageModeKey );
        out.writeName( pageModeOutlinesValue );
        break;
      case 0x00000003:
        out.writeName( pageModeKey );
        out.writeName( pageModeAttachmentsValue );
        break;
      case 0x00000004:
        out.writeName( pageModeKey );
        out.writeName( pageModeOptionalContentValue );
        break;
      case 0x00000006:
        out.writeName( pageModeKey );
        out.writeName( pageModeThumbsValue );
        break;
      case 0x00000005:
        out.writeName( pageModeKey );
        out.writeName( pageModeNoneValue );
        break;
    }
  }
  
  public static byte getMajorVersion()
  {
    return majorVersion;
  }

  public static byte getMinorVersion()
  {
    return minorVersion;
  }

  public static PdfFormat getDefaultPdfFormat()
  {
    return defaultPdfFormat;
  }

  public static PdfVersion getDefaultPdfVersion()
  {
    return defaultPdfVersion;
  }

  public static int getProductBuildNumber()
  {
    return buildNumber;
  }

  /**
   * Joins the three version parts with fixed separators. The parts are signed bytes, so a wrapped
   * part prints as a negative number.
   */
  public static String getProductVersion()
  {
    return new StringBuffer().append( majorVersion ).append( "" ).append(
        minorVersion ).append( "" ).append( patchVersion ).toString();
  }

  public static byte getPatchVersion()
  {
    return patchVersion;
  }

  /**
   * Returns the same field as getProductBuildNumber.
   */
  public static int getBuildNumber()
  {
    return buildNumber;
  }

  public static char[] getProductChars()
  {
    return productChars;
  }

  /**
   * <p>Adds a license key to the DynamicPDF API.</p>
   */
  public static boolean addLicense( String licenseKey )
  {
    // Delegates to LicenseManager, which keeps the license state; the result is whatever it
    // reports for the key.
    return LicenseManager.addLicense( licenseKey );
  }

  /**
   * <p>Sets the PDF format used by new documents.</p>
   */
  public static void setDefaultPdfFormat(
      PdfFormat currentValue )
  {
    // Static and shared by all later documents; documents already constructed keep the format they
    // copied.
    defaultPdfFormat = currentValue;
  }

  /**
   * <p>Sets the PDF version used by new documents.</p>
   */
  public static void setDefaultPdfVersion(
      PdfVersion currentValue )
  {
    defaultPdfVersion = currentValue;
  }

  /**
   * <p>Creates an empty document, ready to accept content.</p>
   */
  public Document()
  {
  }

  /**
   * <p>Fetches the XMP metadata object of this document.</p>
   */
  public XmpMetadata getXmpMetadata()
  {
    return xmpMetadata;
  }

  /**
   * <p>Sets the XMP metadata object of this document.</p>
   */
  public void setXmpMetadata( XmpMetadata xmpMd )
  {
    this.xmpMetadata = xmpMd;

  }

  /**
   * Shared by all drawToWeb overloads. When noCache is false it sets the cache and expiry headers,
   * then the disposition header, then writes the body with an exact content length. IOException is
   * rethrown as GeneratorException carrying only its message.
   */
  private void writeWebResponse( HttpServletRequest req, HttpServletResponse resp,
      OutputStream outputStream, boolean noCache, String fileName, boolean attach )
  {
    // A tagged document needs an extensions object, and creating one ORs license bits 3 into the
    // flags before drawing.
    if ( null != this.tagOptions && null == this.extensions ) {
      requireLicense( 3 );
      this.extensions = new ExtensionsInfo();
    }

    resp.setContentType( strings[14] );

    // Headers are set only when noCache is false. The drawToWeb overload with a flush argument
    // passes that argument here, so flush true skips this whole block.
    if ( !noCache ) {
      resp.setHeader( strings[26], strings[23] );

      Calendar calendar = Calendar.getInstance();
      Date now = calendar.getTime();
      // Moves the expiry 10000 ms, that is ten seconds, past the current time before formatting
      // it.
      now.setTime( ( long ) ( now.getTime() + 10000 ) );

      // The expiry date is formatted with pattern strings[20] in time zone strings[25],
      // independent of the server's default zone.
      final SimpleDateFormat dateFormat = new SimpleDateFormat(
          strings[20] );
      final TimeZone timeZone = TimeZone.getTimeZone( strings[25] );
      dateFormat.setTimeZone( timeZone );
      resp.setHeader( strings[19], dateFormat.format( now ) );

      // setHeader replaces an earlier value of the same name, so only the last call per name
      // counts. Over plain HTTP strings[26] ends as strings[13], or as strings[21] with
      // strings[16] set to strings[17] when Enums.controlFlag is non-zero.
      if ( !req.isSecure() ) {
        resp.setHeader( strings[16], strings[18] );
        resp.setHeader( strings[26], strings[22] );
        resp.setHeader( strings[26], strings[13] );
        if ( Enums.controlFlag != 0 ) {
          resp.setHeader( strings[26], strings[21] );
          resp.setHeader( strings[16], strings[17] );
        }
      }
      else {
        // Over a secure connection the pair is set directly to strings[21] and strings[17].
        resp.setHeader( strings[26], strings[21] );
        resp.setHeader( strings[16], strings[17] );
      }
    }

    // attach chooses the disposition prefix strings[15] over strings[12]; the file name is placed
    // between the prefix and a suffix in both cases.
    if ( attach )
      resp.setHeader( strings[24], new StringBuffer( strings[15] ).append( fileName )
          .append( "" ).toString() );
    else
      resp.setHeader( strings[24], new StringBuffer( strings[12] ).append( fileName )
          .append( "" ).toString() );

    try {
      if ( null == signatures || 0 == signatures.size() ) {
        // The unsigned document is drawn into memory first so that its length is known before the
        // first body byte is sent.
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        DocumentWriter out = DocumentWriter.createWriter( outStr, this,
            pdfFormat );
        out.draw();

        resp.setContentLength( outStr.size() );
        outStr.writeTo( outputStream );
        outputStream.flush();
      }
      else {
        // A signed document must be complete before its byte range and signature can be filled, so
        // it is always buffered.
        byte[] writedBytes = buildSignedBytes();
        resp.setContentLength( writedBytes.length );
        outputStream.write( writedBytes );
        outputStream.flush();
      }
    } catch ( IOException e ) {
      throw new GeneratorException( e.getMessage() );
    }
  }

  // Draws the document, then fills each signature placeholder with its byte
  // range and the hex-encoded signature over the remaining bytes.
  private byte[] buildSignedBytes()
  {
    // The whole file is held in memory because the signature covers all bytes except its own
    // contents region.
    ByteArrayOutputStream outStr = new ByteArrayOutputStream();
    DocumentWriter out = DocumentWriter.createWriter( outStr,
        this, pdfFormat );

    // Lets the writer reserve one placeholder for each signature before drawing.
    out.setSignatureCount( signatures.size() );

    // Raises 1.3 and 1.4 to 1.5 before drawing. The field keeps the new version, so later draws of
    // this document also use 1.5.
    if ( pdfVersion == PdfVersion.v1_3 || pdfVersion == PdfVersion.v1_4 )
      pdfVersion = PdfVersion.v1_5;

    out.draw();
    byte[] rv = outStr.toByteArray();

    int sIx = 0;
    // Placeholders are matched to signatures by position. Because sign accepts at most one
    // signature, the single placeholder pairs with the single map value.
    Iterator signEnum = signatures.values().iterator();
    while ( sIx < signatures.size() ) {
      // A placeholder without a signature is left untouched and the iterator does not move.
      if ( out.getSignaturePlaceholders()[sIx].getSignature() != null ) {
        // Overwrites the reserved byte range text in place as [0 a b c], where a is the contents
        // offset, b is the offset plus the contents length and c is the length of the file minus
        // b. For a 10000-byte file with offset 4000 and length 2000 this gives [0 4000 6000 4000].
        // The array length never changes, so the text must fit the reserved space.
        int p = out.getSignaturePlaceholders()[sIx].getByteRangeOffset();
        rv[p++] = ( byte ) '[';
        rv[p++] = ( byte ) '0';
        rv[p++] = ( byte ) ' ';

        byte[] bs = ( new Integer( out.getSignaturePlaceholders()[sIx].getContentsOffset() ) ).toString()
            .getBytes();
        System.arraycopy( bs, 0, rv, p, bs.length );
        p += bs.length;

        rv[p++] = ( byte ) ' ';

        bs = ( new Integer( out.getSignaturePlaceholders()[sIx].getContentsOffset()
            + out.getSignaturePlaceholders()[sIx].getContentsLength() ) ).toString().getBytes();
        System.arraycopy( bs, 0, rv, p, bs.length );
        p += bs.length;

        rv[p++] = ( byte ) ' ';

        bs = ( new Integer( rv.length
            - ( out.getSignaturePlaceholders()[sIx].getContentsOffset()
                + out.getSignaturePlaceholders()[sIx].getContentsLength() ) ) )
            .toString().getBytes();
        System.arraycopy( bs, 0, rv, p, bs.length );
        p += bs.length;

        rv[p++] = ( byte ) ']';

        // Builds the bytes to be signed by dropping the contents region: with the numbers above,
        // 8000 bytes made of bytes 0 to 3999 followed by bytes 6000 to 9999.
        byte[] subbytes = new byte[rv.length
            - out.getSignaturePlaceholders()[sIx].getContentsLength()];
        System.arraycopy( rv, 0, subbytes, 0, out.getSignaturePlaceholders()[sIx]
            .getContentsOffset() );
        System.arraycopy( rv, out.getSignaturePlaceholders()[sIx].getContentsOffset()
            + out.getSignaturePlaceholders()[sIx].getContentsLength(), subbytes, out
            .getSignaturePlaceholders()[sIx].getContentsOffset(), rv.length
            - ( out.getSignaturePlaceholders()[sIx].getContentsOffset()
                + out.getSignaturePlaceholders()[sIx].getContentsLength() ) );

        // Takes the next map value in step with the placeholder index.
        Certificate cert = ( ( ( CertifiedSignature ) signEnum.next() )
            .getCertificate() );

        // Signs the bytes outside the region; this encoding is kept unless the timestamp step
        // below replaces it.
        DigitalSignature ds = new DigitalSignature( cert, subbytes );
        byte[] signBytes = ds.encode();

        //timestamp test
        if ( out.getSignaturePlaceholders()[sIx].getTimestampServer() != null
            && out.getSignaturePlaceholders()[sIx].getTimestampServer().getUrl() != "" ) {
          // When the placeholder has a timestamp server with a URL, the signature digest is hashed
          // again with algorithm strings[5]. If that algorithm is unavailable the digest stays
          // null and the signature is written without a timestamp.
          byte[] msg = ds.getDigest();
          byte[] digest = null;
          try {
            MessageDigest md = MessageDigest
                .getInstance( strings[5] );
            md.update( msg );
            digest = md.digest();
          }
          catch ( NoSuchAlgorithmException e ) {
          }
          if ( digest != null ) {
            // Gets token bytes for the digest from the timestamp server using strings[6]. They are
            // stored in the signature as a hex string entry named strings[4], and the signature is
            // encoded again.
            SignatureEncryptor encryptor = new SignatureEncryptor();
            byte[] tmpBytes = encryptor.encrypt( digest, strings[6], out
                .getSignaturePlaceholders()[sIx].getTimestampServer() );
            HexStringEntry hse = new HexStringEntry(
                strings[4], tmpBytes );
            ds.setSignature( hse.toBytes() );
            signBytes = ds.encode();
          }
        }

        // Fills the contents region as '<', the hex of the signature, '0' padding, then '>'.
        int ix = out.getSignaturePlaceholders()[sIx].getContentsOffset();
        rv[ix++] = ( byte ) '<';
        bs = HexEncoder.encode( signBytes );
        System.arraycopy( bs, 0, rv, ix, bs.length );
        ix += bs.length;

        // Counts the padding so that '>' lands on the last byte of the region. With offset 4000,
        // length 2000 and 1000 hex bytes, ix is 5001 after the hex, so 998 zeros follow and '>'
        // goes at 5999. The hex must be at most the region length minus 2 bytes.
        int maxIx = out.getSignaturePlaceholders()[sIx].getContentsOffset()
            + out.getSignaturePlaceholders()[sIx].getContentsLength() - ix - 1;
        for ( int i = 0; i < maxIx; i++ ) {
          rv[ix++] = ( byte ) '0';
        }
        rv[ix++] = ( byte ) '>';
      }
      sIx++;
    }
    return rv;
  }

  /**
   * <p>Fetches the child field list addressed by a path of field names, creating
   * missing fields on the way.</p>
   * @param path
   *          <p>The field names, separated by periods</p>
   */
  public FormFieldList getFieldsByPath( String path )
  {
    // Creates the form if needed, without adding license bits, unlike getForm.
    FormFieldList rval = null;
    // A null or empty path returns the top-level field list itself.
    if ( path == null || path.length() == 0 ) {
      rval = getOrCreateFields();
    }
    else {
      // Splits the path with strings[9] as a regular expression and follows every part.
      String[] pathParts = path.split( strings[9] );
      rval = getFieldsByPathParts( pathParts, pathParts.length );
    }
    return rval;
  }

  /**
   * <p>Fetches the child field list addressed by the given field names, creating
   * missing fields on the way.</p>
   * @param pathParts
   *          <p>The field names of each level</p>
   * @param scope
   *          <p>The number of levels to follow, left-to-right</p>
   */
  public FormFieldList getFieldsByPathParts( String[] pathParts,
      int scope )
  {
    // Walks one level for each of the first scope names. A scope of 0 returns the top-level list,
    // and a scope larger than the array length throws ArrayIndexOutOfBoundsException.
    FormFieldList rval = getOrCreateFields();
    for ( int i = 0; i < scope; i++ ) {
      // Looks up by name within the current level only, so equal names at different levels are
      // separate fields.
      FormField next = rval.getFormField( pathParts[i] );
      if ( next == null ) {
        // A missing field is created and added, so a lookup can change the form. Three unknown
        // names create three nested fields.
        next = new FormField( pathParts[i] );
        rval.add( next );
      }
      // The result is the child list of the last field followed, not the field itself.
      rval = next.getChildFields();
    }
    return rval;
  }

  /**
   * Only stored here; getLicenseMark returns it.
   */
  public void setLicenseMark( int mark )
  {
    this.licenseMark = mark;
  }

  public void setExtensions( ExtensionsInfo value )
  {
    this.extensions = value;
  }

  /**
   * <p>Writes the document information dictionary.</p>
   * @param out
   *          <p>The DocumentWriter </p>
   */
  public void writeInfo( DocumentWriter out )
  {
    // The license checks come before any output so that every feature in use has set its bits by
    // the time isUnlicensed is asked.
    if ( outlines.size() > 0 && outlines.requiresLicense() ) {
      requireLicense( 1 );
    }

    if ( null != this.javaScripts ) {
      requireLicense( this.javaScripts.getLicenseFlags() );
    }

    // A form adds license bits 13 only when it has fields and itself asks for a license.
    if ( null != this.form && 0 < this.form.getFields().size()
        && form.requiresLicense() ) {
      requireLicense( 13 );
    }

    if ( null != this.xmpMetadata ) {
      requireLicense( 3 );
    }

    if ( null != this.embeddedFiles ) {
      requireLicense( embeddedFiles.getLicenseFlags() );
    }

    if ( null != this.outputIntents ) {
      requireLicense( this.outputIntents.getLicenseFlags() );
    }

    // The information dictionary is written as its own object, separate from the catalog.
    out.writeBeginObject();
    out.writeDictionaryOpen();

    out.writeName( authorKey );
    out.writeText( this.author );

    out.writeName( creatorKey );
    out.writeText( this.creator );

    out.writeName( keywordsKey );
    out.writeText( this.keywords );

    out.writeName( subjectKey );
    out.writeText( this.subject );

    out.writeName( titleKey );
    out.writeText( this.title );

    out.writeName( producerKey );
    // With a custom producer the product bytes are also written after it, but only when
    // Enums.controlFlag is non-zero. Without one, the product bytes alone are written.
    if ( null != this.producer ) {
      out.writeText( this.producer );
      if ( Enums.controlFlag != 0 ) {
        out.writeText( productBytes );
      }
    }
    else {
      out.writeText( productBytes );
    }

    out.writeName( creationDateKey );
    // The date text is prefix strings[0] followed by creationDate formatted with pattern
    // strings[2].
    final StringBuffer cal = new StringBuffer( strings[0] );
    cal.append( new SimpleDateFormat( strings[2] )
        .format( this.creationDate ) );
    // Puts an apostrophe before the last three characters; in a 20-character buffer it is inserted
    // at index 17.
    cal.insert( cal.length() - 3, '\'' );
    out.writeText( cal.toString() );

    // Adds the second date entry plus the trapped and output-intent entries inside the same
    // dictionary.
    writeTrapped( out );

    out.writeDictionaryClose();
    out.writeEndObject();
  }

  /**
   * Shorthand for requiring license level 1.
   */
  public void requireLicense()
  {
    requireLicense( 1 );
  }

  /**
   * <p>Adds the given bits to the license flags this document requires.</p>
   * @param flag
   *          <p>A bitwise-flagged license level value</p>
   */
  public void requireLicense( int flag )
  {
    // Bits accumulate and nothing clears them: flags 3 followed by 13 give 15.
    this.licenseFlags |= flag;
  }

  public void setMergeSource( com.dravomex.dynamicpdf.merger.MergeSource value )
  {
    this.mergeSource = value;
  }

  /**
   * Switches to profile-based PDF/X output. The explicit version is reset to NONE and any existing
   * output intent list is replaced, or cleared when no ICC profile data is given.
   */
  public void writePdfXOutputIntent(
      com.dravomex.dynamicpdf.merger.OutputIntentTarget target,
      com.dravomex.dynamicpdf.merger.OutputIntentProfile primary,
      com.dravomex.dynamicpdf.merger.OutputIntentProfile secondary,
      com.dravomex.dynamicpdf.merger.IccProfileData optionalProfile )
  {
    this.pdfXVersion = PdfXVersion.NONE;

    this.pdfXProfile = primary;
    this.pdfXProfileSecondary = secondary;

    // While outputIntents is null, writeTrapped writes neither the trapped entry nor any
    // output-intent entry.
    this.outputIntents = null;
    if ( null != optionalProfile )
      this.outputIntents = new OutputIntentList( target, optionalProfile );
  }

  public boolean isPrintAllowed()
  {
    return this.printAllowed;
  }

  public void setPrintAllowed( boolean value )
  {
    this.printAllowed = value;
  }

  public java.util.Date getCreationDate()
  {
    return this.creationDate;
  }

  /**
   * <p>Writes the document catalog.</p>
   * @param out
   *          <p>The DocumentWriter </p>
   */
  public void writeCatalog( DocumentWriter out )
  {
    // Catalog object: type entry first, then every entry from drawRootEntries.
    out.writeBeginObject();
    out.writeDictionaryOpen();

    out.writeName( this.typeKey );
    out.writeName( this.catalogValue );

    drawRootEntries( out );

    out.writeDictionaryClose();
    out.writeEndObject();
  }

  public void setFieldsLocked( boolean value )
  {
    this.fieldsLocked = value;
  }

  public void setRestricted( boolean value )
  {
    this.restricted = value;
  }

  /**
   * <p>Indicates whether the required license flags are not licensed.</p>
   */
  public boolean isUnlicensed()
  {
    // Evaluated against the flags gathered so far. Calling writeInfo can add flags, so the answer
    // may differ before and after drawing.
    return !LicenseManager
        .isProductLicensed( this.licenseFlags );
  }

  /**
   * Signs first. If a signature already exists, sign throws and the permission is not stored.
   */
  public void certify( String value, Certificate certificate,
      CertifyingPermission permission )
  {
    sign( value, certificate );
    this.certifyingPermission = permission;
  }

  public void certify( String value, Certificate certificate,
      TimestampServer timestampServer, CertifyingPermission permission )
  {
    sign( value, certificate, timestampServer );
    this.certifyingPermission = permission;
  }

  public void certify( String value, Certificate certificate,
      boolean timestamp, CertifyingPermission permission )
  {
    sign( value, certificate, timestamp );
    this.certifyingPermission = permission;
  }

  /**
   * <p>Draws the document to the given output stream.</p>
   * @param outputStream
   *          <p>The output stream to which the data will be written to</p>
   */
  public void draw( OutputStream outputStream )
  {
    // Same tagging rule as the web path, so a tagged document always reaches the writer with an
    // extensions object.
    if ( null != this.tagOptions && null == this.extensions ) {
      requireLicense( 3 );
      
      this.extensions = new ExtensionsInfo();
    }
    try {
      // Without signatures the writer streams straight into the caller's stream, which is flushed
      // but not closed here.
      if ( null == signatures || 0 == signatures.size() ) {
        DocumentWriter.createWriter( outputStream, this,
            pdfFormat ).draw();
        outputStream.flush();
      }
      else {
        // A signed document is assembled in memory first and then written in one call.
        byte[] writedBytes = buildSignedBytes();
        outputStream.write( writedBytes );
      }
    } catch ( IOException e ) {
      throw new GeneratorException( e.getMessage() );
    }
  }

  /**
   * <p>Draws the document to the named file.</p>
   * @param fileName
   *          <p>The file name to which the data will be written to</p>
   */
  public void draw( String fileName )
  {
    try {
      // Creates or truncates the named file and closes it after a draw that succeeds.
      FileOutputStream out = new FileOutputStream( fileName );
      draw( out );
      out.close();
    } catch ( IOException e ) {
      throw new GeneratorException( e.getMessage() );
    }
  }

  /**
   * <p>Draws the document and returns its bytes.</p>
   */
  public byte[] draw()
  {
    // Collects the output in memory; closing a ByteArrayOutputStream has no effect on the bytes
    // already taken.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    draw( out );

    byte[] bytes = out.toByteArray();
    try {
      out.close();
    } catch ( IOException e ) {
      throw new GeneratorException( new StringBuffer( strings[7] ).append( e )
          .toString() );
    }
    return bytes;
  }

  /**
   * <p>Writes the entries of the document catalog.</p>
   * @param out
   *          <p>The DocumentWriter </p>
   */
  protected void drawRootEntries( DocumentWriter out )
  {
    // The pages reference is written first and is present in every catalog.
    out.writeName( this.pagesKey );
    out.writeReference( out.getPagesReference() );

    if ( outlines.size() > 0 ) {
      out.writeName( this.outlinesKey );

      // The outlines writer receives the current object number and is registered as a unique
      // resource; the reference kept on the writer is the one written here.
      com.dravomex.dynamicpdf.io.OutlinesWriter outlinesWriter = new com.dravomex.dynamicpdf.io.OutlinesWriter(
          outlines, out.getResources().getCurrentObjectNumber() );
      out.setOutlinesObject( out.getResources().addUnique(
          outlinesWriter ) );
      out.writeReference( out.getOutlinesObject() );
    }

    // The order below decides the order of the catalog keys: metadata, layout, mode, viewer
    // preferences, sections, names, form, signature, open action, output intents, language,
    // portfolio, permissions and extensions.
    writeMetadata( out );

    writePageLayout( out );
    writePageMode( out );

    this.viewerPreferences.draw( out );

    this.sections.draw( out );

    writeNames( out );

    // A form is written when it has fields or is marked to be written anyway, and it is prepared
    // before being referenced.
    if ( ( null != this.form && 0 < this.form.getFields().size() )
        || ( null != this.form && this.form.isAlwaysWritten() ) ) {
      this.form.prepare();

      out.writeName( this.acroFormKey );
      out.writeReference( this.form );
    }

    // Scans the writer's resource list for the first signature field whose signature name is in
    // this document's map and references it; the loop stops after one match.
    if ( null != certifyingPermission && 0 != certifyingPermission.getValue() ) {
      ArrayList list = out.getResources().getSubType();
       
      for ( int i = 0; i < list.size(); i++ ) {
        if ( list.get( i ) instanceof com.dravomex.dynamicpdf.pageelements.forms.SignatureField ) {
          com.dravomex.dynamicpdf.pageelements.forms.SignatureField sf = ( com.dravomex.dynamicpdf.pageelements.forms.SignatureField ) list
              .get( i );
          if ( null != getSignatures()
              && getSignatures().containsKey(
                  sf.getSignature().getName() ) ) {
            out.writeName( signatureDictKey );
            out.writeDictionaryOpen();
            out.writeName( signatureRefKey );
            out.writeReference( sf.getSignatureReference() );
            out.writeDictionaryClose();
            break;
          }
        }
      }
    }

    // The open action key is written unconditionally and writeOpenAction adds the destination
    // after it.
    out.writeName( this.openActionKey );
    writeOpenAction( out );

    if ( null != this.outputIntents ) {
      this.outputIntents.writeEntry( out );
    }

    // The language is written only when it is set and is not the empty literal.
    if ( null != language && language != "" ) {
      out.writeName( strings[11] );
      out.writeText( language );
    }

    if ( portfolio != null ) {
      this.portfolio.writeEntry( out );
    }

    // The permissions dictionary needs a tag, extensions or the restricted flag, and also at least
    // one of print allowed, form permission in the extensions, or locked fields.
    if ( ( null != getTag() || null != this.extensions || isRestricted() ) 
        && ( printAllowed || ( null != extensions && extensions.hasFormPermission() ) || fieldsLocked ) ) {

      out.writeName( this.permissionsKey );
      out.writeDictionaryOpen();

      if ( printAllowed ) {
        out.writeName( this.docMdpPrintValue );
        // Byte 32 is a space, separating each name from its true value.
        out.writeRawByte( ( byte ) 32 );
        out.writeTrue();
      }

      if ( null != extensions && extensions.hasFormPermission() ) {
        out.writeName( this.docMdpFormValue );
        out.writeRawByte( ( byte ) 32 );
        out.writeTrue();
      }

      if ( fieldsLocked ) {
        out.writeName( this.docMdpCommentValue );
        out.writeRawByte( ( byte ) 32 );
        out.writeTrue();
      }

      out.writeDictionaryClose();
    }

    if ( null != this.extensions ) {
      out.writeName( extensionsKey );
      // Adds the extensions object to the writer's resources and references the result.
      out.writeReference( out.getResources().add( extensions ) );
    }

  }

  /**
   * <p>Streams the PDF to a web client.</p>
   * @param request
   *          <p>The HTTP servlet request</p>
   * @param response
   *          <p>The HTTP servlet response</p>
   * @param stream
   *          <p>The output stream to which the data will be written to</p>
   */
  public void drawToWeb( HttpServletRequest request,
      HttpServletResponse response, OutputStream stream )
  {
    // Uses the default file name strings[10], keeps the cache headers and sends the PDF inline.
    writeWebResponse( request, response, stream, false, strings[10], false );
  }

  public void drawToWeb( HttpServletRequest request,
      HttpServletResponse response, OutputStream outStream, String fileName )
  {
    writeWebResponse( request, response, outStream, false, fileName, false );
  }

  /**
   * <p>Streams the PDF to a web client.</p>
   * @param request
   *          <p>The HTTP servlet request</p>
   * @param response
   *          <p>The HTTP servlet response</p>
   * @param outStream
   *          <p>The output stream to which the data will be written to</p>
   * @param fileName
   *          <p>The file name sent to the client</p>
   * @param download
   *          <p>Whether the PDF is sent as an attachment</p>
   */
  public void drawToWeb( HttpServletRequest request,
      HttpServletResponse response, OutputStream outStream, String fileName,
      boolean download )
  {
    writeWebResponse( request, response, outStream, false, fileName, download );
  }

  /**
   * flush is passed as noCache, so true suppresses the cache and expiry headers.
   */
  public void drawToWeb( HttpServletRequest request,
      HttpServletResponse response, OutputStream outStream, boolean flush )
  {
    writeWebResponse( request, response, outStream, flush, strings[10], false );
  }

  /**
   * <p>Fetches the license flags this document requires.</p>
   * @return
   *          <p>The currently set license flag bitmask</p>
   */
  public int getLicenseFlags()
  {
    return ( this.licenseFlags );
  }
  
  /**
   * Writes the metadata reference only when XMP metadata is set.
   */
  protected void writeMetadata( DocumentWriter out )
  {
    if ( xmpMetadata != null ) {
      out.writeName( text_Metadata );
      out.writeReference( xmpMetadata );
    }
  }

  void writeNames( DocumentWriter out )
  {
    // A names tree is written when any of JavaScript, merge source or embedded files is non-null,
    // even when the list is empty.
    if ( null != this.javaScripts || null != this.mergeSource
        || null != this.embeddedFiles ) {
      out.writeName( this.namesKey );
      out.writeReferenceUnique(
          new NamesTree( this.javaScripts, this.mergeSource, this.embeddedFiles ) );
    }
  }

  /**
   * <p>Writes the destination shown when the document is opened.</p>
   * @param out
   *          <p>The DocumentWriter </p>
   */
  protected void writeOpenAction( DocumentWriter out )
  {
    // Every destination starts with the reference of the initial page taken from the writer and
    // then the zoom name. Value 0 adds three null operands; values 1 to 4 add nothing more.
    switch ( initialPageZoom.getValue() ) {
      case 0:
        out.writeArrayOpen();
        out.writeReference( out.getPageObject( initialPage ) );
        out.writeName( destinationXyzValue );
        out.writeNull();
        out.writeNull();
        out.writeNull();
        out.writeArrayClose();
        break;
      case 1:
        out.writeArrayOpen();
        out.writeReference( out.getPageObject( initialPage ) );
        out.writeName( destinationFitValue );
        out.writeArrayClose();
        break;
      case 2:
        out.writeArrayOpen();
        out.writeReference( out.getPageObject( initialPage ) );
        out.writeName( destinationFitHValue );
        out.writeArrayClose();
        break;
      case 3:
        out.writeArrayOpen();
        out.writeReference( out.getPageObject( initialPage ) );
        out.writeName( destinationFitVValue );
        out.writeArrayClose();
        break;
      case 4:
        out.writeArrayOpen();
        out.writeReference( out.getPageObject( initialPage ) );
        out.writeName( destinationFitBValue );
        out.writeArrayClose();
        break;
    }
  }

  public String getAuthor()
  {
    return this.author;
  }

  public void setAuthor( String author )
  {
    this.author = author;
  }

  /**
   * @return
   *          <p>The compression level, 0 through 9</p>
   */
  public int getCompressionLevel()
  {
    return this.compressionLevel;
  }

  /**
   * Accepts 0 to 9 inclusive; 10 or -1 throws IllegalArgumentException with message strings[3] and
   * keeps the old level.
   */
  public void setCompressionLevel( int compressionLevel )
  {
    if ( compressionLevel > 9 || compressionLevel < 0 ) {
      throw new IllegalArgumentException( strings[3] );
    }
    this.compressionLevel = compressionLevel;
  }

  public String getCreator()
  {
    return this.creator;
  }

  public void setCreator( String creator )
  {
    this.creator = creator;
  }

  /**
   * Created on first call, and from then on writeNames emits a names tree and writeInfo adds its
   * license bits.
   */
  public EmbeddedFileList getEmbeddedFiles()
  {
    if ( this.embeddedFiles == null ) {
      this.embeddedFiles = new EmbeddedFileList();
    }
    return this.embeddedFiles;
  }

  /**
   * Creating the form here also ORs license bit 1, which getOrCreateFields does not.
   */
  public Form getForm()
  {
    if ( null == form ) {
      this.form = new Form();
      requireLicense( 1 );
    }
    return ( this.form );
  }

  public int getInitialPage()
  {
    return this.initialPage;
  }

  public void setInitialPage( int initialPage )
  {
    this.initialPage = initialPage;
  }

  public PageLayout getInitialPageLayout()
  {
    return this.initialPageLayout;
  }

  public void setInitialPageLayout( PageLayout layout )
  {
    this.initialPageLayout = layout;
  }

  public PageMode getInitialPageMode()
  {
    return this.initialPageMode;

  }

  public void setInitialPageMode( PageMode mode )
  {
    this.initialPageMode = mode;
  }

  public PageZoom getInitialPageZoom()
  {
    return this.initialPageZoom;
  }

  public void setInitialPageZoom( PageZoom zoom )
  {
    this.initialPageZoom = zoom;
  }

  /**
   * Creating the list makes writeNames emit a names tree and writeInfo add the list's license
   * flags.
   */
  public DocumentJavaScriptList getJavaScripts()
  {
    if ( javaScripts == null ) {
      javaScripts = new DocumentJavaScriptList();
    }

    return javaScripts;
  }

  public String getKeywords()
  {
    return this.keywords;
  }

  public void setKeywords( String keywords )
  {
    this.keywords = keywords;
  }

  public String getLanguage()
  {
    return this.language;
  }

  public void setLanguage( String language )
  {
    this.language = language;
  }

  public OutlineList getOutlines()
  {
    return this.outlines;
  }

  /**
   * Creating a list here turns on the trapped and output-intent entries in writeTrapped.
   */
  public OutputIntentList getOutputIntents()
  {
    if ( null == this.outputIntents ) {
      this.outputIntents = new OutputIntentList();
    }

    return this.outputIntents;
  }

  public PageList getPages()
  {
    return this.pages;
  }

  public PdfFormat getPdfFormat()
  {
    return this.pdfFormat;
  }

  public void setPdfFormat( PdfFormat pdfFormat )
  {
    this.pdfFormat = pdfFormat;
  }

  public PdfVersion getPdfVersion()
  {
    return this.pdfVersion;
  }

  public void setPdfVersion( PdfVersion pdfVersion )
  {
    this.pdfVersion = pdfVersion;
  }

  /**
   * Without a primary profile the stored version is returned. With one, the version comes from the
   * profile identifier, compared with table entries in order so that the first match wins. An
   * identifier matching none gives NONE, and the stored version is ignored.
   */
  public PdfXVersion getPdfXVersion()
  {
    PdfXVersion version = PdfXVersion.NONE;
    if ( null == this.pdfXProfile ) {
      version = this.pdfXVersion;
    }
    else {
      String primaryProfile = this.pdfXProfile.getIdentifier();
      if ( primaryProfile.equals( strings[31] ) )
        version = PdfXVersion.PDF_X_3_2003;
      else if ( primaryProfile.equals( strings[30] ) )
        version = PdfXVersion.PDF_X_3_2002;
      else if ( primaryProfile.equals( strings[28] ) )
        version = PdfXVersion.PDF_X_2_2003;
      else if ( primaryProfile.equals( strings[28] ) ) {
        if ( null == this.pdfXProfileSecondary )
          version = PdfXVersion.PDF_X_1_2001;
        else if ( this.pdfXProfileSecondary.getIdentifier().equals(
            strings[27] ) )
          version = PdfXVersion.PDF_X_1a_2001;
        else if ( this.pdfXProfileSecondary.getIdentifier().equals( strings[32] ) )
          version = PdfXVersion.PDF_X_1a_2003;
        else
          version = PdfXVersion.PDF_X_1_2001;
      }
      else if ( primaryProfile.equals( strings[27] ) )
        version = PdfXVersion.PDF_X_1a_2001;
      else if ( primaryProfile.equals( strings[32] ) )
        version = PdfXVersion.PDF_X_1a_2003;
      else if ( primaryProfile.equals( strings[29] ) )
        version = PdfXVersion.PDF_X_1_1999;
    }
    return version;
  }

  /**
   * Clears both profiles so that the explicit version is what getPdfXVersion and writeTrapped use.
   */
  public void setPdfXVersion( PdfXVersion version )
  {
    this.pdfXProfile = null;
    this.pdfXProfileSecondary = null;
    this.pdfXVersion = version;
  }

  public PrepressSettings getPrepress()
  {
    if ( null == this.prepress ) {
      this.prepress = new PrepressSettings( this );
    }
    return this.prepress;
  }

  /**
   * @return
   *          <p>The set producer, or the product string when none is set</p>
   */
  public String getProducer()
  {
    // Returns productString, built at class load, whenever no producer was set.
    return ( null == this.producer ) ? productString : this.producer;
  }

  public void setProducer( String producer )
  {
    this.producer = producer;
  }

  public SectionList getSections()
  {
    return sections;
  }

  public Security getSecurity()
  {
    return this.security;
  }

  public void setSecurity( Security security )
  {
    this.security = security;
  }

  public Template getStampTemplate()
  {
    return this.stampTemplate;
  }

  public void setStampTemplate( Template template )
  {
    this.stampTemplate = template;
  }

  public String getSubject()
  {
    return this.subject;
  }

  public void setSubject( String subject )
  {
    this.subject = subject;
  }

  /**
   * A non-null value makes draw create extensions and adds to the permissions condition in
   * drawRootEntries.
   */
  public TagOptions getTag()
  {
    return this.tagOptions;
  }

  public void setTag( TagOptions options )
  {
    this.tagOptions = options;
  }

  public Template getTemplate()
  {
    return this.template;
  }

  public void setTemplate( Template template )
  {
    this.template = template;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setTitle( String title )
  {
    this.title = title;
  }

  public Trapped getTrapped()
  {
    return this.trapped;
  }

  public void setTrapped( Trapped trapped )
  {
    this.trapped = trapped;
  }

  public ViewerPreferences getViewerPreferences()
  {
    return this.viewerPreferences;
  }

  /**
   * Writes the strings[1] date entry with the same text as the creation date. All entries after it
   * need an output intent list.
   */
  void writeTrapped( DocumentWriter out )
  {
    out.writeName( strings[1] );
    final StringBuffer cal = new StringBuffer( strings[0] );
    cal.append( new SimpleDateFormat( strings[2] )
        .format( this.creationDate ) );
    cal.insert( cal.length() - 3, '\'' );
    out.writeText( cal.toString() );

    if ( null != outputIntents ) {
      // An UNKNOWN trapped value writes no entry; TRUE and FALSE each write their own name.
      if ( trapped != Trapped.UNKNOWN ) {
        out.writeName( trappedKey );
        if ( trapped == Trapped.TRUE ) {
          out.writeName( trappedTrueValue );
        }
        else {
          out.writeName( trappedFalseValue );
        }
      }
      // Without a profile, the pdfXVersion value 0 to 6 selects the output-intent text. Value 2
      // also writes a destination profile entry, and other values write nothing.
      if ( null == pdfXProfile ) {
        switch ( pdfXVersion.getValue() ) {
          case 5:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue4 );
            break;
          case 6:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue3 );
            break;
          case 3:
            out.writeName( outputIntentKey );
            out.writeText( outputIntentValue1 );
            break;
          case 2:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue1 );
            out.writeName( destOutputProfileKey );
            out.writeText( pdfXValue2 );
            break;
          case 4:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue5 );
            break;
          case 0:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue6 );
            break;
          case 1:
            out.writeName( outputIntentKey );
            out.writeText( pdfXValue1 );
            break;
        }
      }
      else {
        // With a profile, the profile draws its own value, and a secondary profile adds the
        // destination profile entry.
        out.writeName( outputIntentKey );
        pdfXProfile.draw( out );

        if ( null != this.pdfXProfileSecondary ) {
          out.writeName( destOutputProfileKey );
          pdfXProfileSecondary.draw( out );
        }
      }
    }
  }

  public com.dravomex.dynamicpdf.merger.MergeSource getMergeSource()
  {
    return mergeSource;
  }

  /**
   * Creating the collection makes drawRootEntries write the portfolio entry.
   */
  public PortfolioCollection getPortfolio()
  {
    if ( null == this.portfolio )
      this.portfolio = new PortfolioCollection();
    return this.portfolio;
  }

  /**
   * False both when no form exists and when the form has no fields.
   */
  public boolean hasFormFields()
  {
    return ( this.form != null )
        && ( 0 < this.form.getFields().size() );
  }

  /**
   * Used by field-path lookups; it creates the form if needed but ORs no license bits.
   */
  FormFieldList getOrCreateFields()
  {
    if ( null == form ) {
      form = new Form();
    }
    return form.getFields();
  }

  public CertifyingPermission getCertifyingPermission()
  {
    return certifyingPermission;
  }

  /**
   * @return
   *          <p>The signatures by field name, or null when none was added</p>
   */
  public Hashtable getSignatures()
  {
    return signatures;
  }

  public ExtensionsInfo getExtensions()
  {
    return this.extensions;
  }

  public int getLicenseMark()
  {
    return this.licenseMark;
  }

  /**
   * Signs without a timestamp server.
   */
  public void sign( String name, Certificate certificate )
  {
    sign( name, certificate, (TimestampServer) null );
  }

  // Only one signature can be added to a document.
  public void sign( String name, Certificate certificate,
      TimestampServer timestampServer )
  {
    // A second call throws GeneratorException with strings[8], even for a different name.
    if ( this.signatures == null ) {
      this.signatures = new Hashtable();
    }
    else
      throw new GeneratorException( strings[8] );

    CertifiedSignature cs = new CertifiedSignature( certificate,
        timestampServer );
    // Hashtable rejects null keys and values, so a null name throws NullPointerException. The map
    // has already been created at that point, so later sign calls also throw.
    signatures.put( name, cs );
  }

  /**
   * <p>Signs the document, using the certificate's timestamp server when asked to.</p>
   * @param name
   *          <p>The name of the signature field.</p>
   * @param certificate
   *          <p>The certificate used for signing.</p>
   * @param timestampNeeded
   *          <p>Whether the signature is timestamped.</p>
   */
  public void sign( String name, Certificate certificate, boolean timestampNeeded )
  {
    // A timestamp server is used only when one is requested and the certificate has a non-empty
    // URL. Otherwise the document is signed without a timestamp and no error is raised.
    TimestampServer ts = null;
    if ( timestampNeeded ) {
    
      if ( certificate.getTimestampServerUrl() != null
          && !certificate.getTimestampServerUrl().equals( "" ) ) {
      ts = new TimestampServer( certificate.getTimestampServerUrl() );
      }
    }

    
    sign( name, certificate, ts );
  }

  public boolean isFieldsLocked()
  {
    return fieldsLocked;
  }

  public boolean isRestricted()
  {
    return restricted;
  }
}
