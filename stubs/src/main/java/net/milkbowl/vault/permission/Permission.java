// Stand-in for Vault's API: the permission service, which the plug-in only asks to be present.
package net.milkbowl.vault.permission;

public class Permission {
}
