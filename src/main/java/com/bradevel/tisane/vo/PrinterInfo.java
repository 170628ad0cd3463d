package com.bradevel.tisane.vo;

import java.util.ArrayList;
import java.util.HashMap;

public class PrinterInfo {

	/**
	 * packagePaste and packagePasteNum are only stored and returned here; nothing in this class
	 * reads or checks them.
	 */
	private int packagePaste;
	private int packagePasteNum;
	/**
	 * printer starts as an empty list, but printerIp starts null, so getPrinterIp returns null
	 * until setPrinterIp is called; both setters keep the caller's collection itself.
	 */
	private ArrayList<String> printer = new ArrayList<String>();
	private HashMap<String, String> printerIp;

	public int getPackagePasteNum() {
		return packagePasteNum;
	}

	public void setPackagePasteNum(int packagePasteNum) {
		this.packagePasteNum = packagePasteNum;
	}

	public int getPackagePaste() {
		return packagePaste;
	}

	public void setPackagePaste(int packagePaste) {
		this.packagePaste = packagePaste;
	}

	public ArrayList<String> getPrinter() {
		return printer;
	}

	public void setPrinter(ArrayList<String> printer) {
		this.printer = printer;
	}

	/**
	 * @return the printerIp
	 */
	public HashMap<String, String> getPrinterIp() {
		return printerIp;
	}

	/**
	 * @param printerIp
	 *            the printerIp to set
	 */
	public void setPrinterIp(HashMap<String, String> printerIp) {
		this.printerIp = printerIp;
	}
}
