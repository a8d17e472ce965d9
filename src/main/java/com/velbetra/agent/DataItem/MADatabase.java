/*
 * Runs SQL on the jsqlite database and collects every result row into a new DataTable through its
 * column, type and row callbacks. On SQLite 3, statements step through a compiled Vm while the
 * lock on the database is held, and the Vm is finalized even if a step throws.
 */
package com.velbetra.agent.DataItem;

import jsqlite.Database;
import jsqlite.Vm;

public class MADatabase extends Database {
	
	public DataTable get_mn_table(String sql, int maxrows) throws jsqlite.Exception{
		DataTable ret = new DataTable();
		if ( ! is3() ){
			try {
				exec(sql,ret);
			} catch (jsqlite.Exception e) {
				throw e;
			}
		} else { //3.x
			synchronized (this) {
				Vm vm = compile(sql);
				try {
				set_last_error(vm.error_code);
				while ( vm.step(ret) ){
					set_last_error(vm.error_code);
				}	  
				// vm.compile moves to the next statement in the same SQL text, so the rows of
				// every statement go into the one table.
				while (vm.compile()){
					while ( vm.step(ret) ){
						set_last_error(vm.error_code);
					}
				}
				} finally {
				vm.finalize();
				}
			}
		}
		return ret;
	}	

	public DataTable get_mn_table(String sql)  throws jsqlite.Exception{
		return get_mn_table(sql, 0);
	}	
	
	public DataTable get_mn_table(String sql,  int maxrows, String args[]) throws jsqlite.Exception{
		DataTable ret = new DataTable();
		if ( ! is3() ){
			try {
				exec(sql,ret, args);
			} catch (jsqlite.Exception e) {
				throw e;
			}
		} else { //3.x
			synchronized (this) {
				Vm vm = compile(sql, args);
				try {
				set_last_error(vm.error_code);
				while ( vm.step(ret) ){
					set_last_error(vm.error_code);
				}
				} finally {
				vm.finalize();
				}
			}
		}
		return ret;
	}

	public DataTable get_mn_table(String sql, String args[])  throws jsqlite.Exception{
		return get_mn_table(sql, 0, args);
	}	
	
}
