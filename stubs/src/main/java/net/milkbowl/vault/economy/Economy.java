// Stand-in for Vault's API: the economy service, a type the plug-in names and never calls.
package net.milkbowl.vault.economy;

public class Economy {
}
