/*
 * Supplies a BaseSettings preset whose configuration and mode are fixed when it is constructed.
 */
package AlbeRix;

class DefaultHashSettings extends BaseSettings {

	public DefaultHashSettings(){
		configure(9, 6, false);
		mode = 3;
	}
}
