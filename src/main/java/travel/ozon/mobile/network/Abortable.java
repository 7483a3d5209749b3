/*
 * Contract for an object whose pending work can be stopped through abort().
 */
package travel.ozon.mobile.network;

public interface Abortable 
{
	public void abort();
}
