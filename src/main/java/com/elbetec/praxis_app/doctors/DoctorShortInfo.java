/*
 * Holds a short doctor record that is read from and written to XML. parse builds one from a
 * response element's attributes and its "a", "e" and "c" children, and toXML writes the same
 * attribute names and child tags back out. The add methods append to the public lists that parse
 * fills, and merge overwrites selected fields from another record. Missing attributes become empty
 * strings or false, so the id and name fields that parse sets are never null.
 */
package com.elbetec.praxis_app.doctors;

import common.Strings;

import com.elbetec.praxis_app.account.model.Colleague;

import xml.XmlResponse;

import java.util.ArrayList;
import java.util.List;

public class DoctorShortInfo {
	public String id = "";
	public String praxis_id = "";
	public String user_id = "";
	public String name = "";
	public List<String> addresses = new ArrayList<String>();
	public List<String> employees = new ArrayList<String>();
	public List<Colleague> colleagues = new ArrayList<Colleague>();
	public boolean hasApp;
	public boolean collegueHasApp;
	/**
	 * Stays false unless parse is running under the "kin" app variant and finds the attribute set
	 * to "1".
	 */
	public boolean u0 = false;
	private static final String TAG = "doc:";

	public String keywords;

	public DoctorShortInfo(String id, String name, String user_id, String praxis_id, boolean hasApp, boolean collegueHasApp)
	{
		this.id = id;
		this.user_id = user_id;
		this.praxis_id = praxis_id;
		this.name = name;

		this.hasApp = hasApp;
		this.collegueHasApp = collegueHasApp;

	}

	/**
	 * Always returns a new record and never null; each read falls back to "" or "0" when the
	 * attribute is missing.
	 */
	public static DoctorShortInfo parse(XmlResponse xml)
	{
		String doctor_name = xml.getAttribute("n");
		if(doctor_name == null) doctor_name = "";

		String doctor_id = xml.getAttribute("id");
		if(doctor_id == null) doctor_id = "";

		String practice_id = xml.getAttribute("p_id");
		if(practice_id == null) practice_id = "";

		String user_id = xml.getAttribute("u_id");
		if(user_id == null) user_id = "";

		// Only the exact string "1" becomes true, so a missing attribute, "0" or "true" all give
		// false.
		String hasApp = xml.getAttribute("app");
		if(hasApp == null) hasApp = "0";

		String collegueHasApp = xml.getAttribute("c_app");
		if(collegueHasApp == null) collegueHasApp = "0";

		DoctorShortInfo info = new DoctorShortInfo(doctor_id, doctor_name, user_id, practice_id, hasApp.equals("1"), collegueHasApp.equals("1"));

		// u0 is read only when the "app_var" string is "kin"; any value other than "0" or "1",
		// including a missing attribute, leaves the default false.
		if(Strings.get("app_var").equals("kin"))
		{
			String u0 = xml.getAttribute("u0");
			if("0".equals(u0))
			{
				info.u0 = false;
			}
			else if("1".equals(u0))
			{
				info.u0 = true;
			}
		}

		// Address children with null or whitespace-only text are skipped, and the rest are
		// trimmed, e.g. "  Main St 1 " is stored as "Main St 1".
		List<XmlResponse> addresses = xml.getChildren("a");
		for(XmlResponse child : addresses) {

			String address = child.text;
			if(address == null){ continue; }
			address = address.trim();
			if(address.equals("")) continue;
			info.addAddress(address);
		}

		List<XmlResponse> employees = xml.getChildren("e");
		for(XmlResponse child : employees) {

			String employee = child.text;
			if(employee == null){ continue; }
			employee = employee.trim();
			// Unlike addresses, a blank employee is still added. Text "  " with name="Ann" adds
			// "Ann", and with no name attribute it adds "".
			if(employee.equals("")) {
				employee = child.getAttributeOrDefault("name", "");
			}
			info.addEmployee(employee);
		}

		List<XmlResponse> colleagues = xml.getChildren("c");
		for(XmlResponse xmlresponse : colleagues)
		{
			// Each "c" child yields one Colleague; a missing "app" attribute counts as "0", so
			// hasPraxisApp is true only for "1".
			Colleague colleague = new Colleague();
			String app = xmlresponse.getAttribute("app");
			if(app == null ) app  = "0";

			// Colleagues are read from the "name" attribute, falling back to "n", which toXML
			// writes, so toXML output parses back with its colleague names.
			String name = xmlresponse.getAttribute("name");
			if(name == null) name = xmlresponse.getAttributeOrDefault("n", "");
			colleague.name = name;
			colleague.hasPraxisApp = app.equals("1");
			info.addColleague(colleague);
		}
		return info;
	}

	public void addAddress(String address) {
		addresses.add(address);
	}

	public void addColleague(Colleague colleague)
	{
		colleagues.add(colleague);
	}

	public void addEmployee(String employee)
	{
		employees.add(employee);
	}

	/**
	 * Returns "" rather than throwing when there are no addresses.
	 */
	public String getFirstAddress()
	{
		if(addresses.size() == 0) return "";
		return addresses.get(0);
	}

	/**
	 * Copies id, name, both app flags and the addresses list object itself, so both records then
	 * share one list. praxis_id, user_id, employees, colleagues and u0 keep this record's values.
	 */
	public void merge(DoctorShortInfo other)
	{
		this.id = other.id;
		this.name = other.name;
		this.hasApp = other.hasApp;
		this.collegueHasApp = other.collegueHasApp;
		this.addresses = other.addresses;
	}

	@Override
	public String toString()
	{
		return "Doc: " + name + " [" + id + "] addresses: " + addresses.size();
	}

	/**
	 * Flags are written as "1"/"0", matching what parse tests for, so a round trip keeps them.
	 */
	public String toXML()
	{
		XmlResponse xml  = new XmlResponse("doctor");
		xml.setAttribute("n", name);
		xml.setAttribute("id", id);
		xml.setAttribute("p_id", praxis_id);
		xml.setAttribute("u_id", user_id);
		xml.setAttribute("app", hasApp ? "1" : "0");
		xml.setAttribute("c_app", collegueHasApp ? "1" : "0");

		for(String address : addresses)
		{
			XmlResponse e = new XmlResponse("a");
			e.text = address;
			xml.children.add(e);
		}

		for(String employee : employees)
		{
			XmlResponse e = new XmlResponse("e");
			e.text = employee;
			xml.children.add(e);
		}

		// Colleague names go under "n", which parse falls back to when "name" is absent.
		for(Colleague colleague : colleagues)
		{
			XmlResponse e = new XmlResponse("c");
			e.setAttribute("n",colleague.name);
			e.setAttribute("app",colleague.hasPraxisApp ? "1" : "0");
			xml.children.add(e);
		}
		return xml.toString();
	}
}
