package org.ofbiz.quotehost;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

/**
 * The quote events over HTTP, through the example host and its data file.
 */
public class QuoteHostTest {
	private Server server;
	private boolean failing;

	@Before
	public void start() throws Exception {
		server = QuoteHost.start(0, new File("quote-data.xml"), new GenericDelegator() {
			@Override
			public GenericValue create(GenericValue value) throws GenericEntityException {
				if (failing)
					throw new GenericEntityException();
				return super.create(value);
			}
		});
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private String send(String path, String contentType, byte[] body) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int r; (r = in.read(buf)) != -1;)
			answer.write(buf, 0, r);
		return answer.toString("UTF-8");
	}

	private String post(String event, String... params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return send("/" + event, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
	}

	private String upload(String query, String fileName, byte[] file, String... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--XX\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes("UTF-8"));
		if (file != null) {
			body.write(("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes("UTF-8"));
			body.write(file);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write("--XX--\r\n".getBytes("UTF-8"));
		return send("/ExcelImportQuote" + query, "multipart/form-data; boundary=XX", body.toByteArray());
	}

	/**
	 * The title in A1, items from row 6 with a blank row between them and empty cells, and a last
	 * row of totals, which isn't read.
	 */
	static byte[] sheet(String secondProductId) throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("quote");
		sheet.createRow(0).createCell(0).setCellValue("Steel order");
		Object[][] rows = { { 1, " P1 ", "Pens", "Acme", "pen-1", null, 3, "EA", 2.5, 7.5 },
				{ 2, secondProductId, "Paper", "Acme", "paper-1", null, 2, "KG", 4, 8 }, { "", "", "", "", "", "", "", "", "total", 99 } };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(5 + 2 * r);
			for (int c = 0; c < 10; c++)
				if (rows[r][c] instanceof String)
					row.createCell(c).setCellValue((String) rows[r][c]);
				else if (rows[r][c] != null)
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	private String handAddQuote(String partyId) throws IOException {
		return post("handAddQuote", "USERNAME", "buyer", "quoteId", "INQ1", "partyId", partyId, "productId", "P1", "productId",
				"P2", "P1quoteUnitPrice", "2.5", "P1quantity", "4", "P1comments", "fast", "P2quoteUnitPrice", "10", "P2quantity",
				"1");
	}

	@Test
	public void handAddQuoteMakesASupplierQuote() throws Exception {
		String answer = handAddQuote("SUP1");
		assertTrue(answer, answer.startsWith("success\n生成供应商报价成功\n"));
		assertTrue(answer, answer.contains("costTotal=20.0, createdUserId=BUYER, currencyUomId=RMB, parentsQuoteId=INQ1, partyId=SUP1"));
		assertTrue(answer, answer.contains("QuoteItem{comments=fast, productId=P1, quantity=4, quoteId=10000, quoteItemSeqId=00001"));
		assertTrue(answer, answer.contains("productId=P2, quantity=1, quoteId=10000, quoteItemSeqId=00002, quoteUnitPrice=10, quoteUomId=KG"));

		answer = handAddQuote("SUP1");
		assertTrue(answer, answer.startsWith("error\n该供应商已经存在此次询价的报价，不能重复创建\n"));
		assertFalse(answer, answer.contains("10001"));
		answer = post("handAddQuote", "USERNAME", "buyer", "quoteId", "INQ1", "productId", "P1");
		assertTrue(answer, answer.startsWith("error\n供应商不能为空\n"));
		answer = post("handAddQuote", "USERNAME", "buyer", "quoteId", "INQ1", "partyId", "SUP2", "productId", "P1", "P1quoteUnitPrice",
				"", "P1quantity", "4");
		assertTrue(answer, answer.startsWith("error\n产品的单价或数量无效\n"));
	}

	@Test
	public void excelImportQuoteReadsTheSheet() throws Exception {
		byte[] sheet = sheet("P2");
		String answer = upload("?USERNAME=buyer", "quote.xls", sheet, "quoteId", "INQ1", "partyId", "SUP2");
		assertTrue(answer, answer.startsWith("success\n供应商报价导入成功\n"));
		assertTrue(answer, answer.contains("comeFrom=INPUT, costTotal=15.50,"));
		assertTrue(answer, answer.contains("partyId=SUP2, productStoreId=DEFAULT_STORE, quoteId=10000, quoteName=Steel order"));
		assertTrue(answer, answer.contains("QuoteItem{productId=P1, quantity=3.0, quoteId=10000, quoteItemSeqId=00001, quoteUnitPrice=2.5, quoteUomId=EA"));
		assertTrue(answer, answer.contains("QuoteItem{productId=P2, quantity=2.0, quoteId=10000, quoteItemSeqId=00002, quoteUnitPrice=4.0"));
		assertFalse(answer, answer.contains("quoteItemSeqId=00003"));

		assertTrue(upload("?USERNAME=buyer", "quote.xls", sheet, "quoteId", "INQ1", "partyId", "SUP2").contains("error\n与询价单INQ1相对应的SUP2供应商报价已经存在\n"));
		assertTrue(upload("", "quote.xls", sheet, "quoteId", "INQ1", "partyId", "SUP3").startsWith("error\n当前用户未登录或状态失效\n"));
		assertTrue(upload("?USERNAME=buyer", null, null, "quoteId", "INQ1", "partyId", "SUP3").startsWith("error\n没有提交Excel文件。。。\n"));
		assertTrue(upload("?USERNAME=buyer", "quote.txt", "a,b".getBytes("UTF-8"), "quoteId", "INQ1", "partyId", "SUP3")
				.startsWith("error\n文件[quote.txt]格式错误，上传失败\n"));
		assertTrue(upload("?USERNAME=buyer", "quote.xls", sheet, "quoteId", "INQ1").startsWith("error\n没有关联供货商或者客户。。。\n"));
		answer = upload("?USERNAME=buyer", "quote.xls", sheet("P9"), "quoteId", "INQ1", "partyId", "SUP3");
		assertTrue(answer, answer.startsWith("error\n产品[P9]不存在\n"));
		assertFalse(answer, answer.contains("SUP3"));
	}

	@Test
	public void selectQuoteMarksTheChosenQuote() throws Exception {
		handAddQuote("SUP1");
		handAddQuote("SUP2");
		String answer = post("selectQuote", "QuoteId", "10001");
		assertTrue(answer, answer.startsWith("success\n"));
		assertTrue(answer, answer.contains("Quote{comeFrom=HAND, comment=N, costTotal=20.0, createdUserId=BUYER, currencyUomId=RMB, parentsQuoteId=INQ1, partyId=SUP1"));
		assertTrue(answer, answer.contains("Quote{comeFrom=HAND, comment=Y, costTotal=20.0, createdUserId=BUYER, currencyUomId=RMB, parentsQuoteId=INQ1, partyId=SUP2"));
		assertTrue(post("selectQuote").startsWith("error\n没有选中报价单，请重选！ \n"));
	}

	@Test
	public void quoteComparisonInfoMakesAPurchaseQuote() throws Exception {
		String answer = post("quoteComparisonInfo", "USERNAME", "buyer", "advantage", "cheap", "shortcomming", "slow", "summary",
				"ok", "selectReason", "price");
		assertTrue(answer, answer.startsWith("sccuss\n生成采购订单成功\n"));
		assertTrue(answer, answer.contains("Quote{advantage=cheap, createdUserId=BUYER, quoteId=10000, quoteTypeId=PURCHASE_QUOTE, "
				+ "selectReason=price, shortcomming=slow, summary=ok}"));
	}

	@Test
	public void storeFailuresAnswerError() throws Exception {
		failing = true;
		assertTrue(handAddQuote("SUP1").startsWith("error\n创建供应商报价单时出错。。。\n"));
		assertTrue(upload("?USERNAME=buyer", "quote.xls", sheet("P2"), "quoteId", "INQ1", "partyId", "SUP2")
				.startsWith("error\n创建供应商报价单时出错。。。\n"));
		assertTrue(post("quoteComparisonInfo", "USERNAME", "buyer").startsWith("error\n生成采购订单失败\n"));
	}
}
