/*
 * Supplies the current user's tenancy, company, user class and username for access-log rows.
 */
package renlanor.log.web;

public interface ILogAuth {
	
	String getTenancy();
	
	String getCompany();
	
	String getUsercls();
	
	String getUsername();
}
