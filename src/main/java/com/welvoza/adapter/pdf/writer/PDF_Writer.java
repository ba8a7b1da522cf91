/*
 * Builds A4 PDF documents with iText on top of a one-page stationery PDF. The file can be written
 * straight to a file or first to a memory buffer. init reads margins from the corporate design
 * config and finds the stationery file. It then creates the Document, the PdfWriter, a
 * HeaderFooter page-event handler and the imported template page, and opens the document. Callers
 * then add content through addCreole, the addCell/addHeaderCell/addDetailCell families and
 * addBarcode39, and finish with save. The initWithToc/saveWithToc pair instead copies the buffered
 * pages behind a generated table of contents page. HeaderFooter shares the template page, fonts
 * and footer text with the outer instance and collects chapter titles for that table of contents.
 */
package com.welvoza.adapter.pdf.writer;

import com.welvoza.adapter.pdf.writer.creole.ITextCreoleWriter;
import com.welvoza.adapter.writer.DocumentWriter;
import com.welvoza.logging.CockpitLogging;
import com.welvoza.server.common.utils.ResourcesUtil;
import com.welvoza.server.core.ICockpitPersistable;
import com.welvoza.server.core.domain.module_1_1.system.client.client_domain.CLIENT_Domain;
import com.welvoza.server.core.facade.domain.module_1_1.config.config_corporatedesign.ICONFIG_CorporateDesign;
import com.welvoza.server.core.repository.module_1_1.config.config_corporatedesign.CONFIG_CorporateDesignRepository;
import com.welvoza.server.core.service.module_1_1.config.config_config.CONFIG_ConfigService;
import com.welvoza.server.core.utils.CockpitDownloader;
import com.welvoza.server.core.utils.FileUtils;
import com.welvoza.server.core.utils.ObjectRefUtils;
import com.welvoza.server.core.utils.stringtemplates.StringHandling;
import com.welvoza.server.core.utils.user.UserContextUtil;
import com.google.common.collect.Maps;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.DottedLineSeparator;

import eu.mrico.creole.Creole;

import io.promind.logging.model.Severity;
import io.promind.utils.StringUtils;
import io.promind.utils.UrlUtils;
import io.promind.utils.ValidateUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The instance holds one document at a time from init to save. Each init replaces document,
 * writer, reader and the target path, so each lookup of the service gets an instance of its own.
 */
@Service("pdf_Writer")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PDF_Writer implements Serializable, DocumentWriter {
	/** serialVersionUID **/
	private static final long serialVersionUID = 1L;

	/** logger **/
	private static final Logger log = LoggerFactory.getLogger(PDF_Writer.class);

	@Autowired
	private CONFIG_ConfigService config_ConfigService;
	@Autowired
	private CONFIG_CorporateDesignRepository cONFIG_CorporateDesignRepository;
	@Autowired
	private StringHandling stringHandling;
	/**
	 * Supplies the server base URL for image links and the client-domain paths used to locate the
	 * stationery file.
	 */
	@Autowired
	private UserContextUtil userContext;
	private transient FileUtils fileUtils = new FileUtils();
	/**
	 * Created anew by each init; saveWithToc reads the chapter map it collected.
	 */
	private HeaderFooter eventHandler;
	/**
	 * Set by init to the stationery-derived folder plus the normalized record name and ".pdf";
	 * save and saveWithToc both return it.
	 */
	private String finalFilePath;
	/**
	 * Printed after the page number in every footer; init resets it to an empty string.
	 */
	private String pageFooterString;

	public int defaultBorderType = Rectangle.TOP;
	/**
	 * Line width for the sides that the header and detail cell helpers switch on.
	 */
	public float borderWithThin = 0.2f;
	public float borderWithThik = 0.6f;

	/**
	 * Default font set in an undefined family; update swaps every one of these for a chosen
	 * family, and getFont picks among them by name.
	 */
	private transient Font font = new Font(Font.UNDEFINED, 9);
	private transient Font font_heading1 = new Font(Font.UNDEFINED, 13, Font.BOLD);
	private transient Font font_heading2 = new Font(Font.UNDEFINED, 12, Font.BOLD);
	private transient Font font_heading3 = new Font(Font.UNDEFINED, 10, Font.BOLD);
	private transient Font font_heading4 = new Font(Font.UNDEFINED, 10, Font.NORMAL);

	private transient Font font_bold = new Font(Font.UNDEFINED, 9, Font.BOLD);
	private transient Font font_italic = new Font(Font.UNDEFINED, 9, Font.ITALIC);
	private transient Font font_bold_italic = new Font(Font.UNDEFINED, 9, Font.BOLDITALIC);

	private transient Font font_detail = new Font(Font.UNDEFINED, 9);
	private transient Font font_small = new Font(Font.UNDEFINED, 8);
	private transient Font font_tableheading = new Font(Font.UNDEFINED, 9, Font.BOLD, Color.BLACK);
	private transient Font font_tableheading_small = new Font(Font.UNDEFINED, 8, Font.BOLD, Color.BLACK);

	/**
	 * First page of the stationery PDF; HeaderFooter.onEndPage draws it beneath the content of
	 * every page.
	 */
	protected transient PdfImportedPage page;
	protected String defaultCurrencyCode = "EUR";

	/**
	 * These three are replaced on each init and hold the document being built until save closes
	 * it.
	 */
	private transient Document document = null;
	private transient PdfWriter writer = null;
	private transient PdfReader reader = null;

	/**
	 * Rebuilds every font in the given family with the same fixed sizes and styles as the field
	 * defaults. Phrases built earlier keep the Font objects they were given, so this should run
	 * before content is added.
	 */
	public void update(int fontFamily, int size) {
		font = new Font(fontFamily, 9);
		font_heading1 = new Font(fontFamily, 13, Font.BOLD);
		font_heading2 = new Font(fontFamily, 12, Font.BOLD);
		font_heading3 = new Font(fontFamily, 10, Font.BOLD);
		font_heading4 = new Font(fontFamily, 10, Font.NORMAL);

		font_bold = new Font(fontFamily, 9, Font.BOLD);
		font_italic = new Font(fontFamily, 9, Font.ITALIC);
		font_bold_italic = new Font(fontFamily, 9, Font.BOLDITALIC);

		font_detail = new Font(fontFamily, 9);
		font_small = new Font(fontFamily, 8);
		font_tableheading = new Font(fontFamily, 9, Font.BOLD, Color.BLACK);
		font_tableheading_small = new Font(fontFamily, 8, Font.BOLD, Color.BLACK);
	}

	/**
	 * 
	 * @param fontType: "font", "font_bold", "font_italic", font_bold_italic, font_detail, font_small, font_tableheading 
	 */
	public Font getFont(String fontType) {
		// Any name that matches none of the branches, compared ignoring case, falls back to the 9
		// point base font. Aliases: font_italic_bold equals font_bold_italic, and font_heading
		// equals font_heading1. A null name throws, because equalsIgnoreCase is called on it.
		Font currentFont = font;
		if (fontType.equalsIgnoreCase("font_bold")) {
			currentFont = font_bold;
		} else if (fontType.equalsIgnoreCase("font_italic")) {
			currentFont = font_italic;
		} else if (fontType.equalsIgnoreCase("font_bold_italic") || fontType.equalsIgnoreCase("font_italic_bold")) {
			currentFont = font_bold_italic;
		} else if (fontType.equalsIgnoreCase("font_detail")) {
			currentFont = font_detail;
		} else if (fontType.equalsIgnoreCase("font_small")) {
			currentFont = font_small;
		} else if (fontType.equalsIgnoreCase("font_heading") || fontType.equalsIgnoreCase("font_heading1")) {
			currentFont = font_heading1;
		} else if (fontType.equalsIgnoreCase("font_heading2")) {
			currentFont = font_heading2;
		} else if (fontType.equalsIgnoreCase("font_heading3")) {
			currentFont = font_heading3;
		} else if (fontType.equalsIgnoreCase("font_heading4")) {
			currentFont = font_heading4;
		} else if (fontType.equalsIgnoreCase("font_tableheading")) {
			currentFont = font_tableheading;
		} else if (fontType.equalsIgnoreCase("font_tableheading_small")) {
			currentFont = font_tableheading_small;
		}
		return currentFont;
	}

	public void addCreole(String inputText, Map<String, Object> contextParams) {
		// The template is first expanded with the context parameters, then cleaned up. For example
		// "-\tItem" becomes "* Item", which creole reads as a bullet.
		String text = getStringHandling().getFormated(inputText, contextParams);
		text = StringUtils.replace(text, "-\t", "* ");
		text = StringUtils.replace(text, "\uf0a7\t", "* ");
		// Removes the bold-underline marker pairs outright rather than converting them.
		text = StringUtils.replace(text, "**__", "");
		text = StringUtils.replace(text, "__**", "");
		text = StringUtils.replace(text, "&nbsp;", " ");
		addCreole(text);
	}

	public void addCreole(String text) {
		// A fresh converter is used for each call; it writes straight into this.document, so init
		// must have opened a document first.
		ITextCreoleWriter creoleWriter = new ITextCreoleWriter();
		try {
			// Blank text still produces a visible "--" block instead of nothing.
			if (StringUtils.isBlank(text)) {
				text = "--";
			}

			// Narrows double spaces around double-backslash sequences to single spaces.
			text = text.replace(" \\\\  \\\\ ", " \\\\ \\\\ ").replace("  \\\\ ", " \\\\ ");
			// Typographic quotes and the dash are mapped to plain ASCII, and six asterisks are
			// reduced to two.
			text = text.replace("„", "\"");
			text = text.replace("“", "\"");
			text = text.replace("–", "-");
			text = text.replace("******", "**");

			// replace object references to images by their content URL
			Map<String, String> replaces = Maps.newHashMap();
			// Only a line made up entirely of {{...}} whose inner part starts with "{" and whose
			// trimmed line ends with "}" is treated as an object reference. If the id taken from
			// it is a UUID, the whole line becomes {{<base
			// url>cockpit/service/rest/contentapp/<uuid>}}, so the image is fetched by URL.
			for (String line : StringUtils.splitLines(text)) {
				if (StringUtils.startsWith(line.trim(), "{{") && StringUtils.endsWith(line.trim(), "}}")) {
					String str = StringUtils.substringBetweenTrim(line, "{{", "}}");
					if (StringUtils.startsWith(str, "{") && StringUtils.endsWith(line.trim(), "}")) {
						String refId = ObjectRefUtils.getCockpitIdFromObjectRefString(str);
						if (ValidateUtils.isUUID(refId)) {
							String imgUrl = userContext.getServerBaseurlWeb(true) + "cockpit/service/rest/contentapp/"
									+ refId;
							replaces.put(line, "{{" + imgUrl + "}}");
						}
					}
				}
			}
			// Replacements are applied after the scan, keyed by the untrimmed line. Identical
			// lines share one map entry, and String.replace rewrites every occurrence of that line
			// at once.
			for (Map.Entry<String, String> replace : replaces.entrySet()) {
				text = text.replace(replace.getKey(), replace.getValue());
			}

			// Parsing and writing sit inside the catch, so a failure is only logged with the text,
			// and the document simply lacks this block.
			eu.mrico.creole.ast.Document creoleText = Creole.parse(text);
			creoleWriter.write(this, creoleText, this.document);
		} catch (Exception e) {
			log.error("Error when converting text to creole", e);
			log.error("Creole was:\n{}", text);
		}
	}

	public void init(String recordFileName) {
		// Uses the default template name and no stream, so the PDF goes straight to finalFilePath.
		init(recordFileName, "Vorlage.pdf", null);

		setPageFooterString("");
		getDocument();
	}

	/**
	 * Content is written into the returned buffer instead of the file. The caller must hand that
	 * buffer to saveWithToc, which writes the final file.
	 */
	public ByteArrayOutputStream initWithToc(String recordFileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		init(recordFileName, "Vorlage.pdf", baos);

		setPageFooterString("");
		getDocument();
		return baos;
	}

	/**
	 * Adds Table of Contents
	 * 
	 * @param document
	 * @param toc
	 * @param writer
	 * @throws DocumentException
	 */
	public void addTableOfContents(Document document, Map<String, Integer> toc, PdfWriter writer)
			throws DocumentException {
		// Runs on a separate document with its own writer. It is meant to be the first page of the
		// final file.
		document.add(new Paragraph("Table of Contents", font_heading1));
		document.add(Chunk.NEWLINE);

		// Chapter pages are shifted by one for the contents page placed before them. For example,
		// a chapter recorded on page 3 is listed as 4 and its link jumps to page 4.
		int tocPageOffset = 1;
		// The map is a TreeMap, so entries appear sorted by title, not by page.
		for (Map.Entry<String, Integer> entry : toc.entrySet()) {
			String title = entry.getKey();
			int page = entry.getValue() + tocPageOffset; // ein Seite auf ToC dazurechnen

			Chunk titleChunk = new Chunk(title, font_heading3);
			// Each title links to its page and shows the whole page on arrival.
			titleChunk.setAction(PdfAction.gotoLocalPage(page, new PdfDestination(PdfDestination.FIT), writer));

			Paragraph p = new Paragraph();
			p.add(titleChunk);
			// Dotted leader between the title and the page number on the same line.
			p.add(new DottedLineSeparator());
			p.add(new Chunk(String.valueOf(page), font_heading3));

			document.add(p);
		}

	}

	/**
	 * 
	 * @param recordTargetFileName
	 * @param templateFile
	 * @param baos
	 */
	public void init(String recordTargetFileName, String templateFile, OutputStream baos) {
		String recordFileName = recordTargetFileName;
		ICockpitPersistable config_CorporateConfig = getConfig_ConfigService().getConfig(cONFIG_CorporateDesignRepository, "config_CD");
		// Margins come from the corporate design config "config_CD" and are in points; the
		// defaults are 70 left, 40 right, 140 top and 100 bottom.
		int marginLeft = (int) getConfig_ConfigService().getConfigValue(config_CorporateConfig, "marginleft", 70);
		int marginRight = (int) getConfig_ConfigService().getConfigValue(config_CorporateConfig, "marginright", 40);
		int marginTop = (int) getConfig_ConfigService().getConfigValue(config_CorporateConfig, "margintop", 140);
		int marginBottom = (int) getConfig_ConfigService().getConfigValue(config_CorporateConfig, "marginbottom", 100);
		String pdfStationary = getFileUtils().getPathAndFileToFile(userContext, templateFile, true);
		// The output folder is the resolved template path minus the template name. For example,
		// ".../data/Vorlage.pdf" gives ".../data/", where the new PDF is written.
		String dataBasePath = pdfStationary.replace(templateFile, "");

		String classModuleName = UrlUtils.getClassModuleName(CLIENT_Domain.class).replace(".", "/");
		String attrName = "templates";
		String pathToFile = FileUtils.getPathToFile(this.getUserContext(), this.getUserContext().getCurrentClientDomain().getId(), classModuleName, attrName);
		String pathWithAttr = pathToFile + attrName;
		// The stationery path is then reset to Vorlage.pdf in the client domain's templates
		// folder, so templateFile decides only the output folder derived above.
		pdfStationary = pathToFile + attrName + "/Vorlage.pdf";

		// A default PDF template set in the corporate design with a non-blank relative location
		// takes priority, resolved against the client domain data path.
		if (config_CorporateConfig != null && config_CorporateConfig instanceof ICONFIG_CorporateDesign) {
			ICONFIG_CorporateDesign corporateDesign = (ICONFIG_CorporateDesign) config_CorporateConfig;
			if (corporateDesign.getDefaultPdfTemplate() != null) {
				String clientDomainPath = userContext.getClientDomainDataPath();
				if (StringUtils.isNotBlank(corporateDesign.getDefaultPdfTemplate().getRelFileLocation())) {
					pdfStationary = clientDomainPath + corporateDesign.getDefaultPdfTemplate().getRelFileLocation();
				}
			}
		}
		File pdfStationaryFile = new File(pdfStationary);
		// Fallback order when the file is missing: download for the current client domain code,
		// then the client_1_1 download, both into the templates folder. These only help when
		// pdfStationary points into that folder.
		if (!pdfStationaryFile.exists()) {
			CockpitDownloader.downloadToFolder("/store/activation/client_" + this.getUserContext().getCurrentClientDomain().getDomaincode() + "/", "Vorlage.pdf", pathWithAttr);
			pdfStationaryFile = new File(pdfStationary);
			if (!pdfStationaryFile.exists()) {
				CockpitDownloader.downloadToFolder("/store/activation/client_1_1/", "Vorlage.pdf", pathWithAttr);
			}
		}
		if (!pdfStationaryFile.exists()) {
			// Last resort is the stationery bundled on the classpath. An IOException is only
			// printed; the existence check below decides what happens next.
			try (InputStream is = getClass().getResourceAsStream("/clientdomain/client_1_1/Vorlage.pdf")) {
				IOUtils.copy(is, pdfStationaryFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Without a stationery file no document is created, and the fields keep whatever the
		// previous init left, possibly null.
		if (pdfStationaryFile.exists()) {
			OutputStream os = null;
			try {
				// step 1: creation of a document-object
				this.document = new Document(PageSize.A4);
				document.setMargins(marginLeft, marginRight, marginTop, marginBottom);
				// iText swaps top and bottom margins between odd and even pages.
				this.document.setMarginMirroringTopBottom(true);

				// If normalization yields null, the raw name is kept.
				recordFileName = FileUtils.normalizeFileName(recordFileName) == null ? recordFileName
						: FileUtils.normalizeFileName(recordFileName);
				recordFileName = recordFileName + "." + getFileExtension();

				finalFilePath = dataBasePath + recordFileName;

				// With a stream, the PDF bytes go there; finalFilePath is still computed because
				// saveWithToc writes to it later.
				if (baos != null) {
					os = baos;
				} else {
					os = new FileOutputStream(finalFilePath);
				}
				// step 2: we create a writer for the document
				writer = PdfWriter.getInstance(this.document, os);
				// The art box (36,54)-(559,788) on the A4 page is where HeaderFooter places
				// headers and footers.
				writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
				// A new handler per init, so page counting and the contents map start empty for
				// each document.
				this.eventHandler = new HeaderFooter();
				writer.setPageEvent(this.eventHandler);

				// The template page must be imported before open, because the page events that
				// draw it fire from then on.
				this.reader = new PdfReader(pdfStationary);
				this.page = writer.getImportedPage(this.reader, 1);

				// step 3: we open the document
				this.document.open();
			} catch (final DocumentException | IOException e) {
				// Failures are logged against the template name; the document may then exist but
				// be unopened.
				CockpitLogging.addException(e, templateFile);
				// A file stream opened here is closed again, as no document will close it.
				if (os instanceof FileOutputStream) IOUtils.closeQuietly(os);
			}
		} else {
			CockpitLogging.addGenericMessage(Severity.ERROR, "No valid PDF template found", "");
		}
	}

	/**
	 * Creates an image with a Code 39 barcode and its text
	 * 
	 * @param barcodeString
	 */
	public Image addBarcode39(String barcodeString) {
		// Returns null when anything fails, so callers must check before adding the image. It
		// needs the writer created by init.
		Image img = null;
		try {
			Barcode39 barcode = new Barcode39();
			// The bars are created 20 points high, then the finished image is scaled to 60 points
			// high.
			barcode.setBarHeight(20);
			barcode.setAltText(barcodeString); // optional: display text below barcode
			barcode.setCode(barcodeString);

			img = barcode.createImageWithBarcode(this.writer.getDirectContent(), null, null);
			img.scaleAbsoluteHeight(60);
			img.setAlignment(Image.ALIGN_RIGHT);
		} catch (Exception e) {
			log.error("Error when creating barcode", e);
		}
		return img;
	}

	public String save() {
		// Closing ends the last page and finishes the PDF in the file or buffer given to init.
		// With initWithToc this only completes the buffer, and the file is written by saveWithToc.
		this.document.close();
		return this.finalFilePath;
	}

	/**
	 * Fügt Table of Contents (Inhaltsverzeichnis) ganz vorne in PDF ein
	 * 
	 * @param baos
	 */
	public String saveWithToc(ByteArrayOutputStream baos) {
		// The target file is opened first. Closing this.document then completes the buffered
		// content before it is read back.
		try (FileOutputStream out = new FileOutputStream(this.finalFilePath)) {

			this.document.close();
			// Neues Dokument mit finalem Pfad
			Document finalDoc = new Document();
			// This local writer shadows the field and belongs only to the final document.
			PdfWriter writer = PdfWriter.getInstance(finalDoc, out);
			finalDoc.open();

			// TOC einfügen
			addTableOfContents(finalDoc, this.eventHandler.getToc(), writer);

			// Inhalte übertragen
			PdfReader reader = new PdfReader(baos.toByteArray());
			PdfContentByte cb = writer.getDirectContent();
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				// Each copied page gets its own new page. The first newPage also ends the contents
				// page, so content starts on page 2, matching the offset of one.
				finalDoc.newPage();
				PdfImportedPage page = writer.getImportedPage(reader, i);
				// Pages are stamped at the origin unscaled, so they keep their A4 layout; the
				// stationery is already part of each page.
				cb.addTemplate(page, 0, 0);
			}

			finalDoc.close();
		} catch (Exception e) {
			log.error("Error when saving with TOC", e);
			throw new IllegalStateException("Error when saving with TOC: " + this.finalFilePath, e);
		}
		return this.finalFilePath;

	}

	public PdfPCell addLocalizedKeyValueCell(PdfPTable pdfTable, String keyValue, String value, int minHeight, Map<String, Object> contextParams) {
		// The key is looked up as a resource property and used as the label; the value still goes
		// through template formatting.
		String key = ResourcesUtil.getInstance().getProperty(keyValue);
		return addKeyValueCell(pdfTable, key, value, minHeight, contextParams);
	}

	public PdfPCell addLocalizedKeyValueCell(PdfPTable pdfTable, String keyValue, String value, int borderWidth, int minHeight, Map<String, Object> contextParams) {
		String key = ResourcesUtil.getInstance().getProperty(keyValue);
		// The int named borderWidth ends up in PdfPCell.setBorder, so it is a Rectangle side
		// bitmask such as Rectangle.TOP, not a width; 0 means no border.
		return addKeyValueCell(pdfTable, key, value, true, 1, borderWidth, minHeight, contextParams);
	}

	public PdfPCell addLocalizedKeyValueCell(PdfPTable pdfTable, String keyValue, String value, Map<String, Object> contextParams) {
		String key = ResourcesUtil.getInstance().getProperty(keyValue);
		return addKeyValueCell(pdfTable, key, value, 0, contextParams);
	}

	public PdfPCell addKeyValueCell(PdfPTable pdfTable, String key, String value, int minHeight, Map<String, Object> contextParams) {
		return addKeyValueCell(pdfTable, key, value, true, 1, 0, minHeight, contextParams);
	}

	public PdfPCell addKeyValueCell(PdfPTable pdfTable, String key, String value, boolean processValue, int colspankey, int borderWidth, int minHeight, Map<String, Object> contextParams) {
		return addKeyValueCell(pdfTable, key, value, processValue, colspankey, borderWidth, minHeight, contextParams, "font", "font");
	}

	public PdfPCell addKeyValueCell(PdfPTable pdfTable, String key, String valueValue, boolean processValue, int colspankey, int borderWidth,
			int minHeight, Map<String, Object> contextParams, String fontKey, String fontValue) {

		// A null value becomes an empty cell rather than failing.
		String value = valueValue == null ? "" : valueValue;
		// The key cell spans colspankey columns, left aligned on white. The value cell after it
		// always spans one column.
		addCell(pdfTable, key, colspankey, borderWidth, minHeight, Element.ALIGN_LEFT, Color.WHITE, fontKey);

		if (processValue) {
			// With processValue false, the raw value is printed as given.
			value = getFormatedString(value, contextParams);
		}
		return addCell(pdfTable, value, borderWidth, minHeight, fontValue);
	}

	public PdfPCell addLocalizedCell(PdfPTable pdfTable, String keyValue, String fontName) {
		String key = ResourcesUtil.getInstance().getProperty(keyValue);
		return addCell(pdfTable, key, 0, 0, fontName);
	}

	public PdfPCell addLocalizedCell(PdfPTable pdfTable, String keyValue, int borderWidth, String fontName) {
		String key = ResourcesUtil.getInstance().getProperty(keyValue);
		return addCell(pdfTable, key, borderWidth, 0, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, Phrase element, int colspan, int rowspan, String fontName) {
		// Border type is 0 here, so the cell has no border.
		return addCell(pdfTable, element, colspan, rowspan, 0, 0, 0, Color.WHITE, fontName);
	}

	/**
	 * Unlike the overload above, the border type comes before the spans.
	 */
	public PdfPCell addCell(PdfPTable pdfTable, Phrase element, int borderType, int colspan, int rowspan, String fontName) {
		return addCell(pdfTable, element, colspan, rowspan, borderType, 0, 0, Color.WHITE, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, String key, String fontName) {
		return addCell(pdfTable, key, 0, 0, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, String value, int borderWidth, int minHeight, String fontName) {
		return addCell(pdfTable, value, borderWidth, minHeight, Color.WHITE, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, String value, int borderWidth, int minHeight, Color color, String fontName) {
		// The alignment 0 is Element.ALIGN_LEFT.
		return addCell(pdfTable, value, 1, borderWidth, minHeight, 0, color, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, String value, int colSpan, int borderType, int minHeight, int alignment,
			Color backgroundColor, String fontName) {
		return addCell(pdfTable, value, colSpan, borderType, minHeight, alignment, null, backgroundColor, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, String value, int colSpan, int borderType, int minHeight, int alignment, PdfPCellEvent cellEvent,
			Color backgroundColor, String fontName) {
		// The font is resolved by name through getFont, so an unknown name gives the base font.
		Phrase phraseElement = new Phrase(value, getFont(fontName));
		return addCell(pdfTable, phraseElement, colSpan, 1, borderType, minHeight, alignment, cellEvent, backgroundColor, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, Phrase element, int colSpan, int rowSpan, int borderType, int minHeight, int alignment, Color backgroundColor,
			String fontName) {
		return addCell(pdfTable, element, colSpan, rowSpan, borderType, minHeight, alignment, null, backgroundColor, fontName);
	}

	public PdfPCell addCell(PdfPTable pdfTable, Phrase element, int colSpan, int rowSpan, int borderType, int minHeight, int alignment,
			PdfPCellEvent cellEvent, Color backgroundColor, String fontName) {
		// Every addCell path ends here. The border colour is always black, whatever the border
		// type.
		PdfPCell c1 = new PdfPCell();
		c1.setPhrase(element);
		c1.setHorizontalAlignment(alignment);
		c1.setBackgroundColor(backgroundColor);
		c1.setBorder(borderType);
		c1.setBorderColor(Color.BLACK);

		// Spans of 0 or 1 leave the cell at one column or row, so callers may pass 0 for "no
		// span".
		if (colSpan > 1) {
			c1.setColspan(colSpan);
		}
		if (rowSpan > 1) {
			c1.setRowspan(rowSpan);
		}
		// A height of 0 or less keeps the height the content needs.
		if (minHeight > 0) {
			c1.setMinimumHeight(minHeight);
		}
		c1.setCellEvent(cellEvent);

		// The table keeps a copy of the cell; later changes must reach that copy.
		return pdfTable.addCell(c1);
	}

	public String getFormatedString(String value, Map<String, Object> contextParamsInput) {
		Map<String, Object> contextParams = contextParamsInput == null ? Maps.newHashMap() : contextParamsInput;
		// The value is prefixed with "$!" before formatting. A null context becomes an empty map,
		// and a null result becomes an empty string.
		String formatedString = getStringHandling().getFormated("$!" + value, contextParams);
		if (formatedString == null) {
			formatedString = "";
		}
		return formatedString;
	}

	/**
	 * An inner, non-static class so it can reach the outer template page, fonts and footer text.
	 */
	class HeaderFooter extends PdfPageEventHelper {

		/**
		 * Maps each chapter title to the page where its chapter started. A repeated title keeps
		 * only the last page.
		 */
		private final Map<String, Integer> toc = new TreeMap<String, Integer>();
		private final List<String> titles = new ArrayList<String>();

		/**
		 * Slot 0 is printed on even pages and slot 1 on odd pages.
		 */
		Phrase[] header = new Phrase[2];
		/**
		 * Before any chapter it counts pages from 1. onChapter sets it to 1 on a chapter's page,
		 * and each later page start adds one.
		 */
		int pagenumber;

		public void onOpenDocument(PdfWriter writer, Document document) {
			header[0] = new Phrase("");
		}

		public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
			// Runs only when a Chapter is added; its title becomes the odd-page header from then
			// on.
			header[1] = new Phrase(title.getContent());
			pagenumber = 1;
			String titleText = title.getContent();
			titles.add(titleText);
			// Speichere das Kapitel im TOC mit aktueller Seite
			toc.put(titleText, writer.getPageNumber());

		}

		public void onStartPage(PdfWriter writer, Document document) {
			pagenumber++;
		}

		public void onEndPage(PdfWriter writer, Document document) {
			// Drawn into the layer under the content, so the page content lies over the
			// stationery.
			writer.getDirectContentUnder().addTemplate(page, 0, 0);
			Rectangle rect = writer.getBoxSize("art");
			// Even pages show header[0], which onOpenDocument set to an empty phrase. Odd pages
			// show the latest chapter title at the top left, and nothing before the first chapter.
			switch (writer.getPageNumber() % 2) {
			case 0:
				if (header.length > 1) {
					if (header[0] != null) {
						ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, header[0], rect.getRight(), rect.getTop(), 0);
					}
				}
				break;
			case 1:
				if (header.length > 1) {
					if (header[1] != null) {
						ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, header[1], rect.getLeft(), rect.getTop(), 0);
					}
				}
				break;
			}
			// For example, page 3 with footer text "Draft" prints "Seite 3 Draft" right aligned 25
			// points below the art box bottom.
			String footerText = String.format("Seite %d %s", pagenumber, getPageFooterString());
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, new Phrase(footerText, getFont("font_small")), rect.getRight(),
					rect.getBottom() - 25, 0);
		}

		/**
		 * Returns the live map, which saveWithToc reads after the document is closed.
		 */
		public Map<String, Integer> getToc() {
			return toc;
		}
	}

	public PdfPCell addHeaderCell(final PdfPTable table, String text) {
		return addHeaderCell(table, text, 0);
	}

	public PdfPCell addHeaderCell(final PdfPTable table, Element element) {
		return addHeaderCell(table, element, 0, "font_tableheading");
	}

	public PdfPCell addHeaderCell(final PdfPTable table, Phrase element, int colspan, int rowspan) {
		return addHeaderCell(table, element, colspan, rowspan, "font_tableheading");
	}

	/**
	 * A colspan of 0 passes through to addCell and yields a one-column cell.
	 */
	public PdfPCell addHeaderCell(final PdfPTable table, String text, int colspan) {
		return addHeaderCell(table, text, colspan, "font_tableheading");
	}

	public PdfPCell addHeaderCell(final PdfPTable table, String text, int colspan, String font) {
		return addHeaderCell(table, text, colspan, font, PdfPCell.ALIGN_CENTER);
	}

	public PdfPCell addHeaderCell(final PdfPTable table, String text, int colspan, String font, int align) {
		// Text header cells get a grey background; header cells built from Phrase or Element get
		// white.
		Color backgroundColor = new Color(211, 218, 215);
		PdfPCell cell = addCell(table, text, colspan, 0, 0, align, backgroundColor, font);
		cell.setBorderColor(Color.BLACK);
		// In iText, setting a side's width above zero also turns that side on. The header cell
		// therefore shows thin left, top and bottom lines and no right line.
		cell.setBorderWidthLeft(borderWithThin);
		cell.setBorderWidthBottom(borderWithThin);
		cell.setBorderWidthTop(borderWithThin);
		return cell;
	}

	public PdfPCell addHeaderCell(final PdfPTable table, Element element, int colspan, String font) {
		Phrase phrase = new Phrase();
		// Wraps any element in a Phrase so it can go through the same cell path.
		phrase.add(element);
		return addHeaderCell(table, phrase, colspan, 1, font);
	}

	public PdfPCell addHeaderCell(final PdfPTable table, Phrase element, int colSpan, int rowSpan, String font) {
		Color backgroundColor = Color.WHITE;
		PdfPCell cell = addCell(table, element, colSpan, rowSpan, 0, 0, PdfPCell.ALIGN_CENTER, backgroundColor, font);
		cell.setBorderWidthLeft(borderWithThin);
		cell.setBorderWidthBottom(borderWithThin);
		cell.setBorderWidthTop(borderWithThin);
		return cell;
	}

	public PdfPCell addDetailCell(PdfPTable table, String text, int alignment, int borderType) {
		return addDetailCell(table, text, alignment, "font", borderType);
	}

	public PdfPCell addDetailCell(PdfPTable table, String text, int alignment, String font, int borderType) {
		return addDetailCell(table, text, 1, alignment, font, borderType);
	}

	public PdfPCell addDetailCell(PdfPTable table, String text, int colSpan, int alignment, String font, int borderType) {
		Color backgroundColor = Color.WHITE;
		// The given border type is applied first; the width setters below then turn the left and
		// bottom sides on.
		PdfPCell cell = addCell(table, text, colSpan, borderType, 0, alignment, backgroundColor, font);
		cell.setBorderWidthLeft(borderWithThin);
		cell.setBorderWidthBottom(borderWithThin);
		// A width of zero switches the top side off.
		cell.setBorderWidthTop(0.0f);
		// The left and bottom padding indent detail text away from the lines.
		cell.setPaddingLeft(8.0f);
		cell.setPaddingBottom(5.0f);
		return cell;
	}

	public CONFIG_ConfigService getConfig_ConfigService() {
		return config_ConfigService;
	}

	public void setConfig_ConfigService(CONFIG_ConfigService config_ConfigService) {
		this.config_ConfigService = config_ConfigService;
	}

	public UserContextUtil getUserContext() {
		return this.userContext;
	}

	public void setUserContext(UserContextUtil userContext) {
		this.userContext = userContext;
	}

	public PdfReader getReader() {
		return reader;
	}

	public void setReader(PdfReader reader) {
		this.reader = reader;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public PdfWriter getWriter() {
		return writer;
	}

	public void setWriter(PdfWriter writer) {
		this.writer = writer;
	}

	public StringHandling getStringHandling() {
		return stringHandling;
	}

	public void setStringHandling(StringHandling stringHandling) {
		this.stringHandling = stringHandling;
	}

	public String getPageFooterString() {
		// Null is read as empty, so the footer never prints the word null.
		return pageFooterString == null ? "" : pageFooterString;
	}

	public void setPageFooterString(String pageFooterString) {
		this.pageFooterString = pageFooterString;
	}

	public FileUtils getFileUtils() {
		return fileUtils;
	}

	public void setFileUtils(FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	public String getFileExtension() {
		// Used by init to build the output file name.
		return "pdf";
	}

}
