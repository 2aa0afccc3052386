/*
 * Plain holder for an edit request's id, oper, path and names.
 */
package com.cysavel.zsp.WiFiDataCable.httpserver;

class EditParam{
	String id;
	String oper;	
	String path;
	String oldname;				// 修改前的名字
	String name;				// 修改后的名字
}
