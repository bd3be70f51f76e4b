/*
 * Runs the one-time data upgrades in order, application settings first and then tokens, passing
 * the shared context stored in ApplicationManager.
 */
package com.mideno.atpass;

import com.mideno.atpass.token.TokensManager;

public class ApplicationUpgradeManager {

	private static ApplicationUpgradeManager manager;
	
	public static ApplicationUpgradeManager getInstance() {
		
		if(manager == null) {
			
			manager = new ApplicationUpgradeManager();
			
		}
		
		return manager;
	}
	
	protected ApplicationUpgradeManager() {
		
	}
	
	public void tryVersionDataUpgrade() {
		
		ApplicationManager.getInstance().doUpgrade();
		
		TokensManager.getInstance().doUpgrade(ApplicationManager.APPLICATION_ACTIVITY_INSTANCE);
	}
	
}
