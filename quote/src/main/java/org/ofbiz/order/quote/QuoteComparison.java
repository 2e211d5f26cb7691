/*
 * Handles web events for supplier quotes that belong to a parent inquiry quote, each returning
 * "success" or "error" and putting messages in the _ERROR_MESSAGE_ or _EVENT_MESSAGE_ request
 * attributes. One event picks the winning quote among an inquiry's children by flagging comment
 * "Y" or "N". Two events create a supplier quote with its items, either from the first sheet of an
 * uploaded .xls file or from per-product form fields. Both reject a second quote for the same
 * party and inquiry, sum quantity × price into costTotal, number items through OrderEvents, and
 * write header and items in one storeAll call. Another event creates a bare purchase quote from
 * evaluation text.
 */
package org.ofbiz.order.quote;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.order.exeltemplet.ImportDataObject;
import org.ofbiz.order.order.OrderEvents;
import org.ofbiz.product.product.ProductEvents;

/**
 * Holds only static event methods and constants, so no state is shared between requests.
 */
public class QuoteComparison {

	public static final String module = ProductEvents.class.getName();
	
	/**
	 * Resource bundle name passed to UtilProperties.getMessage in selectQuote.
	 */
	public static final String resource = "OrderErrorUiLabels";

	/**
	 * 选择最终报价单
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	public static String selectQuote(HttpServletRequest request,
			HttpServletResponse response) {
		Locale locale = UtilHttp.getLocale(request);
		GenericDelegator delegator = (GenericDelegator) request
				.getAttribute("delegator");
		// Only null is rejected below; an empty value goes on to the primary-key lookup.
		String QuoteId = request.getParameter("QuoteId");
		String titleQuoteId = "";
		if (QuoteId == null) { // 不允许一个都不选中
			request.setAttribute(
					"_ERROR_MESSAGE_",
					UtilProperties.getMessage(resource,
							"没有选中报价单，请重选！ ", locale));
			return "error";
		}
		try {
			GenericValue quoteComparison = delegator
					.findByPrimaryKey("Quote",
							UtilMisc.toMap("quoteId", QuoteId));
			if (quoteComparison == null) {
				request.setAttribute("_ERROR_MESSAGE_", "报价单" + QuoteId + "不存在");
				return "error";
			}
			// Marks the chosen quote first; the sibling pass below then sets "N" on every other
			// child of the same inquiry.
			quoteComparison.set("comment", "Y"); // 批注显示“Y”
			// The parent id is read here because the sibling lookup and the resulting quoteId
			// attribute both need it.
			titleQuoteId = quoteComparison.getString("parentsQuoteId");
			delegator.store(quoteComparison);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "选择报价单时出错");
			return "error";
		}
		// Example: inquiry P with children A, B and C, QuoteId=B, leaves B "Y" and A and C "N". A
		// failure in this pass is only printed, so the chosen quote stays stored and the event
		// still returns success.
		try {
			List<GenericValue> entityList = delegator.findByAnd("Quote",
					UtilMisc.toMap("parentsQuoteId", titleQuoteId));
			for (GenericValue entity : entityList) {
				System.out.print(QuoteId);
				System.out.print(entity.get("quoteId"));
				if (!entity.get("quoteId").equals(QuoteId)) {
					entity.set("comment", "N"); // 批注显示“N”
					delegator.store(entity);
				}
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		// Passes the parent inquiry id on rather than the selected id.
		request.setAttribute("quoteId", titleQuoteId);
		return "success";
	}
	
	/**
	 * 导入生成供应商报价单（excel导入）
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String ExcelImportQuote(HttpServletRequest request, HttpServletResponse response){
		try {
			// Set before parseRequest reads the body, so the request is decoded as UTF-8.
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		response.setCharacterEncoding("UTF-8");
		// 获取登录信息
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		if(userLogin == null) {
			request.setAttribute("_ERROR_MESSAGE_", "当前用户未登录或状态失效");
			return "error";
		}
		
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		// Collects plain form fields; after the multipart body is parsed, fields are read from
		// this map instead of request parameters.
		Map<String, String> params = new HashMap<String, String>();
		// 创建一个基于硬盘的FileItem工厂
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 创建文件上传处理器
		ServletFileUpload upload = new ServletFileUpload(factory);
		//parses the <code>multipart/form-data</code>
		List items = null;
		try {
			items = upload.parseRequest(request);//得到所有的文件
		} catch (FileUploadException e) {
			request.setAttribute("_ERROR_MESSAGE_", "文件上传失败");
			return "error";
		}
		
		String fileName="";
		InputStream is=null;
		List<ImportDataObject> productList = new ArrayList<ImportDataObject>();
		String	customerId = "", quoteId = "",quoteParentsId="",partyId="";
		BigDecimal quoteItemTotal = BigDecimal.ZERO;
		Map<String,Object> readExelreturnMap = null;
		//作用就是对找到Item循环保存
		if (items != null) {
			HSSFWorkbook wb=null;
			try {
				//处理上传的文件
				Iterator it = items.iterator();//迭代器
				// Form fields go into params, and each file item becomes a workbook. If several
				// files are sent, the last one replaces the earlier workbooks.
				while (it.hasNext()) {
					FileItem item = (FileItem) it.next();
					if (item.isFormField()) { 
						//普通的Form项，获取名称和值
						//处理非文件内容
						params.put(item.getFieldName(), item.getString("UTF-8"));
					} else{
						/**文件**/
						fileName = new String(item.getName().getBytes(), "UTF-8");		
						is = item.getInputStream(); 
						// HSSFWorkbook reads only the binary .xls format, so other content throws
						// and is reported by the catch below as a format error.
						wb= new HSSFWorkbook(is);
					}
				}
				if(wb==null){
					request.setAttribute("_ERROR_MESSAGE_", "没有提交Excel文件。。。");
					return "error";
				}
			} catch (Exception e) {
				request.setAttribute("_ERROR_MESSAGE_", "文件["+fileName+"]格式错误，上传失败");
				request.setAttribute("fileName", fileName);
				return "error";
			}finally{
				// Runs on every exit from the try, including the early error returns, so the
				// upload stream is closed.
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The form field named quoteId holds the parent inquiry id, not the id of the quote
			// being created.
			quoteParentsId = params.get("quoteId");
			partyId = params.get("partyId");
			customerId = partyId;
			if(customerId== null || "".equals(customerId)){
				request.setAttribute("_ERROR_MESSAGE_", "没有关联供货商或者客户。。。");
				return "error";
			}
			try {
				// Allows one supplier quote per party per inquiry; any existing match stops the
				// import before the sheet is read.
				List<GenericValue> quoteList = delegator.findByAnd("Quote", UtilMisc.toMap("partyId",partyId,"parentsQuoteId",quoteParentsId));
				if(quoteList.size()>0){
					String str = "与询价单"+quoteParentsId+"相对应的"+partyId+"供应商报价已经存在";
					request.setAttribute("_ERROR_MESSAGE_", str );
					return "error";
				}
				try {
					// Only the first sheet is read. readExelcomparison fills productList as a side
					// effect and returns the title map.
					HSSFSheet sheet = wb.getSheetAt(0);
					readExelreturnMap = readExelcomparison(delegator, sheet,productList,0);
				} catch (Exception e) {
					e.printStackTrace();
					request.setAttribute("_ERROR_MESSAGE_", "文件["+fileName+"]的内容格式无法解析");
					request.setAttribute("fileName", fileName);
					return "error";
				}
				try {
					// Example: items with totals 25 and 4 give a costTotal of 29. getTotal is set
					// for every item that readExelcomparison adds.
					for(ImportDataObject product : productList){
						BigDecimal total = product.getTotal();
						quoteItemTotal = quoteItemTotal.add(total);
					}
					List<GenericValue> values = new ArrayList<GenericValue>();
					// Generates a new id per call. A failure before storeAll leaves the id unused
					// but writes nothing.
					quoteId = delegator.getNextSeqId("Quote");
					Map quoteMap = UtilMisc.toMap("quoteId",quoteId);
					quoteMap.put("quoteTypeId", "SUPPLIER_QUOTE");
					quoteMap.put("partyId", customerId);
					quoteMap.put("statusId", "QUO_CREATED");// 已创建
					quoteMap.put("currencyUomId", "RMB");
					quoteMap.put("parentsQuoteId", quoteParentsId);
					quoteMap.put("productStoreId", "DEFAULT_STORE");
					quoteMap.put("salesChannelEnumId", "UNKNWN_SALES_CHANNEL");
					quoteMap.put("costTotal", quoteItemTotal);
					quoteMap.put("comeFrom", "INPUT");//导入
					if(null != readExelreturnMap){
						String  quoteName= readExelreturnMap.get("orderName")==null?"":(String)readExelreturnMap.get("orderName");
						quoteMap.put("quoteName",quoteName );
					}
					quoteMap.put("createdUserId", userLogin.getString("partyId"));
					GenericValue quote = delegator.makeValue("Quote", quoteMap);
					values.add(quote);
					// Starting item number for this quote; it is incremented once per item and
					// formatted by OrderEvents.getSeqId.
					int quoteItemSeq = OrderEvents.getQuoteItemSeqId(delegator, quoteId);
					System.out.print(quoteItemSeq);
					for(ImportDataObject gp : productList){
						Map<String, String> qpMap = UtilMisc.toMap(new Object[] {"quoteId", quoteId, "productId", gp.getProductId(), "quoteUnitPrice", gp.getPrice(), "quantity", gp.getQuantity()});
						GenericValue productUom = delegator.findByPrimaryKey("Product", UtilMisc.toMap("productId", gp.getProductId()));
						// A missing product returns before storeAll, so neither the header nor any
						// item is written.
						if (productUom == null) {
							request.setAttribute("_ERROR_MESSAGE_", "产品[" + gp.getProductId() + "]不存在");
							return "error";
						}
						String uomId = (String) productUom.get("quantityUomId");
						// uomId holds the fixed currency, while quoteUomId takes the product's own
						// quantity unit.
						qpMap.put("uomId","RMB" );
						qpMap.put("quoteUomId",uomId );
						qpMap.put("quoteItemSeqId",OrderEvents.getSeqId(quoteItemSeq++) );
						GenericValue newEntity = delegator.makeValue("QuoteItem", qpMap);
						values.add(newEntity);
					}
					// values always holds at least the Quote header here, so storeAll runs on
					// every path that reaches this point.
					if(values.size()>0){
						delegator.storeAll(values);
					}
				} catch (GenericEntityException e1) {
					e1.printStackTrace();
					request.setAttribute("_ERROR_MESSAGE_", "创建供应商报价单时出错。。。");
					return "error";
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				request.setAttribute("_ERROR_MESSAGE_", "创建供应商报价单时出错。。。");
				return "error";
			}
		}else{
			request.setAttribute("_ERROR_MESSAGE_", "文件加载出错了。。。");
			return "error";
		}
		// Passes the parent inquiry id on, so the following view shows the inquiry rather than the
		// new quote.
		request.setAttribute("quoteId", quoteParentsId);
		request.setAttribute("_EVENT_MESSAGE_", "供应商报价导入成功");
		return "success";
	}
	
	
	/**
	 * 比价最终生成采购订单的信息
	 * @param request
	 * @param response
	 * @return
	 */
	public static String quoteComparisonInfo(HttpServletRequest request, HttpServletResponse response)
	{
		GenericDelegator delegator =
			(GenericDelegator) request.getAttribute("delegator");
		String quoteId ;
		GenericValue userLogin =
            (GenericValue) request.getSession().getAttribute("userLogin");
		String userLoginId = (String) userLogin.get("partyId");
		
		// Starts from an empty Quote; only the id, type, creator and evaluation fields below are
		// set, so no party, status or parent inquiry is linked.
		GenericValue quote =
			delegator.makeValue("Quote" );
		
		quoteId = delegator.getNextSeqId("Quote");
		
		quote.set("quoteId", quoteId);
		quote.set("quoteTypeId", "PURCHASE_QUOTE");
		quote.set("createdUserId", userLoginId);
		
		quote.set("advantage", request.getParameter("advantage"));
		quote.set("shortcomming", request.getParameter("shortcomming"));
		quote.set("summary", request.getParameter("summary"));
		quote.set("selectReason", request.getParameter("selectReason"));
		quote.set("advantage", request.getParameter("advantage"));
		
		try {
			// create inserts a new row and throws if the key already exists, unlike store and
			// storeAll used elsewhere in this class.
			delegator.create(quote);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "生成采购订单失败");
			return "error";
		}
		 
		request.setAttribute("_EVENT_MESSAGE_", "生成采购订单成功");
		 
		return "sccuss" ;
	}
	
	
	/**
	 * 解析比价文件的内容，返回到对象里面
	 * @param delegator
	 * @param sheet
	 * @param productList
	 * @return 包含工作表名称和标题（orderName）的Map
	 */
	private static Map<String, Object> readExelcomparison(GenericDelegator delegator, HSSFSheet sheet, List<ImportDataObject> productList,int index){
		// The returned map carries the sheet name and the title. Item rows go into the caller's
		// productList, not into this map.
		Map map = UtilMisc.toMap("sheetName",sheet.getSheetName());
		int rowNum = sheet.getLastRowNum();
		// Item rows start at index 5, so rows 0 to 4 never become items; row 0 supplies only the
		// title.
		int j = 5,k=0;
		HSSFRow row0 = sheet.getRow(0);
		// Cell A1 must be a text cell; POI throws for a numeric one, and ExcelImportQuote reports
		// that as an unreadable file.
		String orderName = row0.getCell(0).getStringCellValue();
		map.put("orderName",orderName);
		for(;j<rowNum;j++){
			HSSFRow row = sheet.getRow(j);
			// Rows never written in the file come back as null and produce no item.
			if (row == null) {
				continue;
			}
			// Defaults of zero give a zero total when the quantity or price cell is blank or holds
			// text.
			BigDecimal quantity = BigDecimal.ZERO;
			BigDecimal price = BigDecimal.ZERO;
			ImportDataObject ido = new ImportDataObject();
			// Column map: 0 index, 1 product id, 2 name, 3 brand, 4 internal name, 6 quantity, 7
			// unit, 8 price. Column 5 is never read, and column 9 only triggers the total.
			for(k=0;k<10;k++){
				// Missing cells come back as blank cells instead of null, so the type checks below
				// never see null.
				HSSFCell cell = row.getCell(k, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					if(k==0){
						ido.setProductIndex(cell.getStringCellValue());
					}else if(k==1){
						ido.setProductId(trim(cell.getStringCellValue()));
					}else if(k==2){
						ido.setProductName(cell.getStringCellValue());
					}else if(k==3){
						ido.setBrandName(trim(cell.getStringCellValue()));
					}else if(k==4){
						ido.setInternalName(trim(cell.getStringCellValue()));
					}else if(k==7){
						ido.setUnit(trim(cell.getStringCellValue()));
					}
				} else if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
					if(k==0){
						ido.setProductIndex(String.valueOf(cell.getNumericCellValue()));
					}else if(k==1){
						// Numeric ids pass through double concatenation, so a cell holding 1001
						// becomes "1001.0". The Product lookup then uses that string.
						ido.setProductId((cell.getNumericCellValue()+""));
					}else if(k==2){
						ido.setProductName((cell.getNumericCellValue()+""));
					}else if(k==3){
						ido.setBrandName((cell.getNumericCellValue()+""));
					}else if(k==4){
						ido.setInternalName((cell.getNumericCellValue()+""));
					}else if(k==6){
						// Quantity is read only from numeric cells; a text cell in column 6 leaves
						// it at zero.
						quantity = BigDecimal.valueOf(cell.getNumericCellValue());
						ido.setQuantity(quantity);
					}else if(k==8){
						price = BigDecimal.valueOf(cell.getNumericCellValue());
						ido.setPrice(price);
					}
				} else if (cell.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN
						|| HSSFDateUtil.isCellDateFormatted(cell)) {
				}
				// Computed after columns 6 and 8 have been read, whatever column 9 holds. Example:
				// quantity 10 and price 2.5 give 25.0.
				if(k==9){
					BigDecimal total = quantity.multiply(price);
					ido.setTotal(total);
				}
			}
			// Each non-null row in range is added, even when every cell was blank.
			productList.add(ido);
		}
		return map;
	}
	
	/**
	 * 去除首尾空白
	 * @param obj
	 * @return
	 */
	private static String trim(String obj){
		// null is returned unchanged instead of throwing.
		if(obj!=null){
			obj = obj.trim();
		}
		return obj;
	}
	
	
	/**
	 * 创建供应商报价表（按照询价单的产品分类）
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String handAddQuote(HttpServletRequest request, HttpServletResponse response)
	{
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		// Each product id also names the other fields of its row, e.g. product P1 reads
		// P1quoteUnitPrice, P1quantity and P1comments.
		String[] productIds = request.getParameterValues("productId");
		String quoteParentsId = request.getParameter("quoteId");
		String customerId = request.getParameter("partyId");
		// Only a missing parameter is rejected; an empty partyId passes this check.
		if(customerId == null){
			request.setAttribute("_ERROR_MESSAGE_", "供应商不能为空");
			return "error";
		}
		
		String quoteId = "", uomId = "";
		BigDecimal quoteItemTotal = BigDecimal.ZERO;
		
		try
		{
			// Same one-quote-per-party-per-inquiry rule as the Excel import.
			List<GenericValue> quoteLists = delegator.findByAnd("Quote", UtilMisc.toMap("parentsQuoteId",quoteParentsId,"partyId",customerId));
			if(quoteLists.size()>0){
				request.setAttribute("_ERROR_MESSAGE_", "该供应商已经存在此次询价的报价，不能重复创建");
				return "error";
			}
		}
	    catch (GenericEntityException e1)
		{
			e1.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "创建供应商报价单时出错。。。");
			return "error";
		}

		// With no products selected, nothing is created and the event still returns success.
		if (UtilValidate.isNotEmpty(productIds))
		{
			List<GenericValue> values = new ArrayList<GenericValue>();
			
			
			try
			{
				// The first pass checks that every price and quantity parses and sums the totals
				// before any value is built, so bad input writes nothing.
				for (String ProductId : productIds)
				{
					BigDecimal costPrice = new BigDecimal(request.getParameter(ProductId+"quoteUnitPrice"));
					BigDecimal quantity = new BigDecimal(request.getParameter(ProductId+"quantity"));
					
					BigDecimal total = quantity.multiply(costPrice);
					quoteItemTotal = quoteItemTotal.add(total);
					
				}
			}
			catch (NumberFormatException e)
			{
				request.setAttribute("_ERROR_MESSAGE_", "产品的单价或数量无效");
				return "error";
			}
			
			quoteId = delegator.getNextSeqId("Quote");
			Map quoteMap = UtilMisc.toMap("quoteId",quoteId);
			quoteMap.put("quoteTypeId", "SUPPLIER_QUOTE");
			quoteMap.put("partyId", customerId);
			quoteMap.put("statusId", "QUO_CREATED");// 已创建
			quoteMap.put("currencyUomId", "RMB");
			quoteMap.put("parentsQuoteId", quoteParentsId);
			quoteMap.put("productStoreId", "DEFAULT_STORE");
			quoteMap.put("salesChannelEnumId", "UNKNWN_SALES_CHANNEL");
			quoteMap.put("costTotal", quoteItemTotal);
			quoteMap.put("comeFrom", "HAND");//手动
			quoteMap.put("quoteName", "供应商报价单");
			quoteMap.put("createdUserId", userLogin.getString("partyId"));
			GenericValue quote = delegator.makeValue("Quote", quoteMap);
			values.add(quote);

			int quoteItemSeq = OrderEvents.getQuoteItemSeqId(delegator, quoteId);
			
			for(String proId : productIds) {
				// These parameters already parsed in the first pass, so they are parsed here again
				// only to build the item values.
				BigDecimal costPrice = new BigDecimal(request.getParameter(proId+"quoteUnitPrice"));
				BigDecimal quantity = new BigDecimal(request.getParameter(proId+"quantity"));
				String comments = request.getParameter(proId+"comments");
				Map<String, String> qpMap = UtilMisc.toMap(new Object[] {"quoteId", quoteId, "productId", proId, "quoteUnitPrice", costPrice, "quantity",quantity});
				GenericValue productUom;
				try {
					productUom = delegator.findByPrimaryKey("Product", UtilMisc.toMap("productId", proId));
					// A missing product returns before storeAll, so no header or item from this
					// request is written.
					if (productUom == null) {
						request.setAttribute("_ERROR_MESSAGE_", "产品[" + proId + "]不存在");
						return "error";
					}
					uomId = (String) productUom.get("quantityUomId");
				} catch (GenericEntityException e) {
					e.printStackTrace();
					request.setAttribute("_ERROR_MESSAGE_", "创建供应商报价单时出错。。。");
					return "error";
				}
				qpMap.put("uomId","RMB" );
				qpMap.put("quoteUomId",uomId );
				qpMap.put("comments", comments);
				qpMap.put("quoteItemSeqId",OrderEvents.getSeqId(quoteItemSeq++) );
				
				GenericValue newEntity = delegator.makeValue("QuoteItem", qpMap);
				values.add(newEntity);
			}
			// values always holds at least the Quote header here.
			if(values.size()>0){
				try {
					delegator.storeAll(values);
				} catch (GenericEntityException e) {
					e.printStackTrace();
					request.setAttribute("_ERROR_MESSAGE_", "创建供应商报价单时出错。。。");
					return "error";
				}
			}
		}
		
		// Passes the parent inquiry id on, matching the Excel import's success path.
		request.setAttribute("quoteId", quoteParentsId);
		
        request.setAttribute("_EVENT_MESSAGE_", "生成供应商报价成功");
		
		return "success";
	}

}
