package com.alterio.common.inface;

/**
 * An SDK that is told about role creation and level-ups.
 */
public interface SDKRoleInterface {

	void createRoleSuccess(String roleInfo);
	void upgradeRoleSuccess(int level);
}
