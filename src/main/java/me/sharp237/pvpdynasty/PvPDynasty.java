/*
 * Runs a Bukkit plugin that gives players PvP titles and hands them on when one player kills
 * another. Titles maps each player name to a title key, and that key picks the config entries for
 * the chat format, the "getby" rule, the rank and the potion list. The format is set as a Vault
 * chat prefix or suffix, chosen by "pvpdynasty.type". Each titled online player also gets a
 * repeating task, tracked in Stop, that reapplies the title's effects. Admin commands give or
 * remove titles, and a removal for an offline player waits in Removed until they join. Titles and
 * Removed are serialized to the data folder when the plugin is disabled and read back when it is
 * enabled.
 */
package me.sharp237.pvpdynasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PvPDynasty extends JavaPlugin implements Listener{
	
	/**
	 * Used only for the enable and disable messages; the other log output goes through
	 * getLogger().
	 */
	public final Logger logger = Logger.getLogger("Minecraft");
	
	/**
	 * Player name to title key. The key is joined into config paths such as
	 * "pvpdynasty.<title>.format", ".getby", ".rank" and ".effects.potionlist", so it must match a
	 * configured section.
	 */
	public HashMap<String, String> Titles = new HashMap<String, String>();
	
	/**
	 * Scratch map used only by the swap branches of onPlayerDeath. It holds both old titles while
	 * the two Titles entries are rewritten, and both entries are removed again before the branch
	 * ends.
	 */
	public HashMap<String, String> Transition = new HashMap<String, String>();
	
	/**
	 * Player name to the id of that player's repeating effect task. Each path that schedules a
	 * task first cancels and drops any id already stored for that name.
	 */
	public HashMap<String, Integer> Stop = new HashMap<String, Integer>();
	
	/**
	 * Player name to "prefix" or "suffix". It records a removal made while the player was offline,
	 * so onPlayerJoin can clear that chat slot.
	 */
	public HashMap<String, String> Removed = new HashMap<String, String>();
	
	//save the given map to the specified path
	 public void save(HashMap<String, String> map, String path){
	      
	        try{
	            // Writes the whole map with Java serialization and replaces any earlier file at
	            // that path. Errors are printed and not thrown, so a failed save only shows up in
	            // the console.
	            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
	            oos.writeObject(map);

	            oos.flush();
	            oos.close();
	        } catch(Exception e){
	            e.printStackTrace();
	        }
	    }
	    
	    //load a map from the specified path
	    public HashMap<String, String> load(String path){
	      
	        // readObject gives back an Object, and the cast to HashMap is not checked against the
	        // key and value types. A file holding some other class fails the cast inside the try
	        // and falls back like any other failure.
	        try(FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis)){
	            // On any failure, including a corrupt or unreadable file, the current Titles field
	            // is returned instead. The streams are closed either way.
	            return (HashMap<String, String>)ois.readObject();
	        } catch(Exception e){
	            e.printStackTrace();
	        }
	        return Titles;      
	    }
	    
		//save Removed to the specified path
		 public void save1(HashMap<String, String> Titles, String path2){
		      
		        try{
		            // Serializes the Removed field to path2 in the same format as save, and the
		            // first argument is not read.
		            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path2));
		            oos.writeObject(Removed);

		            oos.flush();
		            oos.close();
		        } catch(Exception e){
		            e.printStackTrace();
		        }
		    }
		    
		    //load a map from the specified path
		    public HashMap<String, String> load1(String path2){
		      
		        // Same read as load, but on failure it returns the current Removed field instead
		        // of Titles.
		        try(FileInputStream fis = new FileInputStream(path2); ObjectInputStream ois = new ObjectInputStream(fis)){
		            return (HashMap<String, String>)ois.readObject();
		        } catch(Exception e){
		            e.printStackTrace();
		        }
		        return Removed;      
		    }
		    
    
	@Override
	public void onDisable(){
	// Persists both maps on shutdown. Stop and Transition are not saved: task ids mean nothing
	// after a restart, and onPlayerJoin schedules new tasks for titled players.
	PluginDescriptionFile pdfFile = this.getDescription();
	this.logger.info(pdfFile.getName() + " Has Been Disabled");
    // The file names must match the ones onEnable reads. Titles goes to data.bin and Removed goes
    // to data2.bin.
    String path = getDataFolder() + File.separator + "data.bin";
    save(Titles, path);
    String path2 = getDataFolder() + File.separator + "data2.bin";
    save(Removed, path2);
	}
	
	@Override
	public void onEnable(){
    //loads configurations
	PluginDescriptionFile pdfFile = this.getDescription();
	// Order matters: the listener and the config come before the Vault check. If no Permission
	// provider is found, the plugin disables itself and returns before any data is loaded.
	this.logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " Has Been Enabled");
    getServer().getPluginManager().registerEvents(this, this);
    // Merges the defaults packaged with the plugin into the loaded config and writes the result,
    // so keys missing from config.yml are filled in on disk.
    this.getConfig().options().copyDefaults(true);
    this.saveConfig();
    if (!setupPermissions()){
	    this.logger.info(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
	    getServer().getPluginManager().disablePlugin(this);
	    return;
	    	
    }
    this.setupPermissions();
    // The result of setupChat is not checked. chat is set only when a Vault Chat provider is
    // registered, and every prefix and suffix call in this class goes through it.
    this.setupChat();
    String path = getDataFolder() + File.separator + "data.bin";
    File file = new File(path);
    // A missing file leaves the new empty map in place. Because load falls back to Titles itself,
    // a corrupt file also leaves it empty.
    if (file.exists()) {
    Titles = load(path);
    }
    String path2 = getDataFolder() + File.separator + "data2.bin";
    File file2 = new File(path2);
    if (file2.exists()) {
    Removed = load1(path2);
    }
	}
	 /**
	  * Static handles to Vault services, filled by the setup methods below and read through the
	  * whole class.
	  */
	 public static Permission permission = null;
	    public static Economy economy = null;
	    public static Chat chat = null;
	    
	    
	    private boolean setupPermissions()
	    {
	        // Asks Bukkit's services manager for the registered Vault Permission provider. The
	        // method returns true only when one was found and stored.
	        RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
	        if (permissionProvider != null) {
	            permission = permissionProvider.getProvider();
	        }
	        return (permission != null);
	    }
	    
	    private boolean setupChat()
	    {
	        // Same lookup for the Vault Chat service. The prefix and suffix calls for titles go
	        // through the provider stored here.
	        RegisteredServiceProvider<Chat> chatProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.chat.Chat.class);
	        if (chatProvider != null) {
	            chat = chatProvider.getProvider();
	        }

	        return (chat != null);
	    }
    
	@Override
    public boolean onCommand (CommandSender sender , Command cmd , String label , String[] args){
    	//handles the pvpdynasty admin commands
		if (cmd.getName().equalsIgnoreCase("pvpdynasty")){
			if (sender instanceof Player){
				if(sender.hasPermission("pvpdynasty.admin")){
					if (args.length == 0) {
						sender.sendMessage("§9PvPDynasty Commands:");
						sender.sendMessage("  §2- §a/pvpdynasty §3Displays this");
						sender.sendMessage("  §2- §a/pvpdynasty give [player] [title] §3Give a player a title");
						sender.sendMessage("  §2- §a/pvpdynasty remove [player] §3Remove a player's title");
						sender.sendMessage("  §2- §a/pvpdynasty titles §3Displays a list of available titles");
						sender.sendMessage("  §2- §a/pvpdynasty titledplayers §3Displays a list of players who have a title");
						sender.sendMessage("  §2- §a/pvpdynasty gettitle [player] §3Displays a player's title");
						sender.sendMessage("  §2- §a/pvpdynasty reload §3Reloads the plugin");
					}else if (args.length > 3) {
						sender.sendMessage("§4Too many arguments!");
					}else if ((args.length == 1)) {
						if (args[0].equalsIgnoreCase("titles")){
							String availabletitles = "§9Available Titles: " + getConfig().getList("pvpdynasty.titles");
							// The list's toString gives "[king, duke]", and stripping the brackets
							// leaves "king, duke". Any brackets inside a title's name are stripped
							// as well.
							sender.sendMessage(availabletitles.replace("[", "").replace("]", ""));
					} else if (args[0].equalsIgnoreCase("titledplayers")){
							// Lists the names as stored, which is the server's spelling for online
							// gives and the typed spelling for offline gives.
							String titledplayers = "§9Titled Players: " + Titles.keySet();
							sender.sendMessage(titledplayers.replace("[", "").replace("]", ""));
					} else if (args[0].equalsIgnoreCase("reload")) {
						// Rereads config.yml but leaves Titles, Removed and Stop as they are.
						// Running effect tasks read the config on every run, so they pick up
						// changed potion lists on their next pass.
						this.reloadConfig();
						sender.sendMessage("§aReload Complete");
					}else {
						sender.sendMessage("§4Incorrect arguments!");
					}
				} else if (args.length == 3) {
					if (args[0].equalsIgnoreCase("give")) {
						// The title must appear exactly, including case, in the
						// "pvpdynasty.titles" list.
						if (getConfig().getList("pvpdynasty.titles").contains(args[2])) {
							// A non-null result means the player is online, and that player's
							// getName() becomes the Titles key. If the type is neither "suffix"
							// nor "prefix", nothing is stored and no message is sent.
							final Player player = Bukkit.getPlayerExact(args[1]);
							if (getConfig().getString("pvpdynasty.type").equals("suffix")){
								// The player is online when getPlayerExact finds one by that
								// name.
								if (player != null){
									sender.sendMessage(player.getName() + " §aHas been given the title "
											+ getConfig().getString("pvpdynasty." + args[2] + ".format"));
									if (Titles.containsKey(player.getName())){
										Titles.remove(player.getName());
									}
									Titles.put(player.getName(), args[2]);
									// The string under "pvpdynasty.<title>.format" becomes the
									// player's whole chat suffix through Vault.
									chat.setPlayerSuffix(player, getConfig().getString("pvpdynasty." + args[2] + ".format"));
									// Cancelling the old task first keeps a name from having two
									// effect tasks running.
									if (Stop.containsKey(player.getName())){
										Bukkit.getScheduler().cancelTask(Stop.get(player.getName()));
										Stop.remove(player.getName());
									}
									// The task starts at once (delay 0) and repeats every 200
									// ticks, which is 10 seconds at 20 ticks per second. It reads
									// Titles on each run, so it always uses the title the player
									// holds at that moment.
									int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
									    @Override
										public void run(){
										      	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(player.getName()) + ".effects" + ".potionlist")){
													   	// Each entry has the form type/amplifier/duration.
													   	// "SPEED/1/300" splits into "SPEED", 1 and 300.
													   	// PotionEffect takes duration before amplifier, so
													   	// this gives amplifier 1 (level II) for 300 ticks. A
													   	// duration above the 200-tick period keeps the
													   	// effect running without gaps. Passing true to
													   	// addPotionEffect replaces an effect of the same
													   	// type.
													   	String[] phrase = oString.split("/");
												    	String type = phrase[0];
												    	int level = Integer.parseInt(phrase[1]);
														int duration = Integer.parseInt(phrase[2]);					
														player.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
												      		}
											      	}
										}, 0L, 200L);
									// Keeping the id lets remove, a later give, a death swap or a
									// quit cancel this task.
									Stop.put(player.getName(), taskID);
								} else if (player == null) {
									sender.sendMessage(args[1] + " §aHas been given the title "
											+ getConfig().getString("pvpdynasty." + args[2] + ".format"));
									if (Titles.containsKey(args[1])){
										Titles.remove(args[1]);
									}
									// An offline give stores only the title, and drops a removal
									// still pending. No format is set and no task starts until
									// onPlayerJoin applies them.
									Titles.put(args[1], args[2]);
									Removed.remove(args[1]);
									// Stops any task still tracked under the typed name, because
									// that task would go on applying effects from whatever Titles
									// holds.
									if (Stop.containsKey(args[1])){
										Bukkit.getScheduler().cancelTask(Stop.get(args[1]));
										Stop.remove(args[1]);
									}
								}
							} else if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
								// Mirrors the suffix branch but writes the Vault chat prefix. The
								// repeating task is the same.
								if (player != null){
								sender.sendMessage(player.getName() + " §aHas been given the title "
										+ getConfig().getString("pvpdynasty." + args[2] + ".format"));
								if (Titles.containsKey(player.getName())){
									Titles.remove(player.getName());
								}
								Titles.put(player.getName(), args[2]);
								chat.setPlayerPrefix(player, getConfig().getString("pvpdynasty." + args[2] + ".format"));
								if (Stop.containsKey(player.getName())){
									Bukkit.getScheduler().cancelTask(Stop.get(player.getName()));
									Stop.remove(player.getName());
								}
								int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
								    @Override
									public void run(){
									      	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(player.getName()) + ".effects" + ".potionlist")){
												   	String[] phrase = oString.split("/");
											    	String type = phrase[0];
											    	int level = Integer.parseInt(phrase[1]);
													int duration = Integer.parseInt(phrase[2]);					
													player.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
											      		}
										        }
										}, 0L, 200L);
									Stop.put(player.getName(), taskID);
								} else if (player == null) {
									sender.sendMessage(args[1] + " §aHas been given the title "
											+ getConfig().getString("pvpdynasty." + args[2] + ".format"));
									if (Titles.containsKey(args[1])){
										Titles.remove(args[1]);
									}
									Titles.put(args[1], args[2]);
									Removed.remove(args[1]);
									if (Stop.containsKey(args[1])){
										Bukkit.getScheduler().cancelTask(Stop.get(args[1]));
										Stop.remove(args[1]);
									}
								}
							}
							}else if(!getConfig().getList("pvpdynasty.titles").contains(args[2])) {
								sender.sendMessage("§4" + args[2] + " has not been configured!");
							}
						}else{
							sender.sendMessage("§4Incorrect arguments!");
						}
				}else if (args.length == 2) {
					if (args[0].equalsIgnoreCase("remove")) {
						// The typed name must match the Titles key exactly. The entry and its
						// effect task are dropped first, so the player loses the effects whether
						// they are online or not.
						if (Titles.containsKey(args[1])){
							Titles.remove(args[1]);
							if (Stop.get(args[1]) != null){
								Bukkit.getScheduler().cancelTask(Stop.get(args[1]));
								Stop.remove(args[1]);
							}
							final Player player = Bukkit.getPlayerExact(args[1]);
							// An online player's slot is reset right away, to
							// "pvpdynasty.noformat" when that key is set, otherwise to an empty
							// string.
							if (player != null){
								if (getConfig().getString("pvpdynasty.type").equals("prefix")){
									if (getConfig().getString("pvpdynasty.noformat") != null){
										chat.setPlayerPrefix(player, getConfig().getString("pvpdynasty.noformat"));}
									if (getConfig().getString("pvpdynasty.noformat") == null){
											chat.setPlayerPrefix(player, "");}
								}
								if (getConfig().getString("pvpdynasty.type").equals("suffix")){
									if (getConfig().getString("pvpdynasty.noformat") != null){
										chat.setPlayerSuffix(player, getConfig().getString("pvpdynasty.noformat"));}
									if (getConfig().getString("pvpdynasty.noformat") == null){
											chat.setPlayerSuffix(player, "");}
								}
								sender.sendMessage(args[1] + "'s §atitle has been removed");
							} else if (player == null) {
								sender.sendMessage(args[1] + "'s §atitle has been removed");
								// An offline player's slot can't be changed now, so the slot type
								// in force at this moment is queued in Removed for onPlayerJoin to
								// clear.
								if (getConfig().getString("pvpdynasty.type").equals("prefix")){
									Removed.put(args[1], "prefix");
								}else if (getConfig().getString("pvpdynasty.type").equals("suffix")){
									Removed.put(args[1], "suffix");
								}
							}
						}else if (!Titles.containsKey(args[1])){
							sender.sendMessage(args[1] + " §4does not have a title");
						}
					}else if (args[0].equalsIgnoreCase("gettitle")) {
						if (Titles.containsKey(args[1])){
							// Shows the configured format string for the player's title, not the
							// title key.
							sender.sendMessage("§9" + args[1] + "§9's title: "
												+ getConfig().getString("pvpdynasty." + Titles.get(args[1]) + ".format"));
						}else if (!Titles.containsKey(args[1])){
							sender.sendMessage(args[1] + " §4does not have a title");
						}
					}else{
						sender.sendMessage("§4Incorrect arguments!");}
					}
				}
			}else{
				sender.sendMessage("§4You must be a player!");}
		}
		return true;
	}
	
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event){
        //check if attacker has a title and vice versa, if so proceed
        if(event.getEntity() instanceof Player && (event.getEntity().getKiller() instanceof Player)){
                final Player attacker = event.getEntity().getKiller();
                final Player defender = event.getEntity();
                if (Titles.containsKey(attacker.getName()) || Titles.containsKey(defender.getName())){
                        if(Titles.containsKey(defender.getName()) && !Titles.containsKey(attacker.getName())){
                        	// The "getby" values are compared case-sensitively against "killing"
                        	// and "dieing".
                        	if (getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".getby")
                        			.equals("killing")){
                        		// The chat slots are set before Titles changes, because the format
                        		// lookup still reads the title from the defender's entry.
                        		if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
                        		chat.setPlayerPrefix(attacker, getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".format"));
                        		if (getConfig().getString("pvpdynasty.noformat") != null){
                        			chat.setPlayerPrefix(defender, getConfig().getString("pvpdynasty.noformat"));}
                        		if (getConfig().getString("pvpdynasty.noformat") == null){
                        			chat.setPlayerPrefix(defender, "");}
                        		}
                        		if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
                        			getLogger().info("debug msg 11");
                            		chat.setPlayerSuffix(attacker, getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".format"));
                            		if (getConfig().getString("pvpdynasty.noformat") != null){
                            			chat.setPlayerSuffix(defender, getConfig().getString("pvpdynasty.noformat"));}
                            		if (getConfig().getString("pvpdynasty.noformat") == null){
                            			chat.setPlayerSuffix(defender, "");}
                            		}
                        		// The put must come before the remove, because the value is read
                        		// from the defender's entry.
                        		Titles.put(attacker.getName(), Titles.get(defender.getName()));
                        		Titles.remove(defender.getName());
                        		// Both players' tasks are cancelled: the defender no longer holds
                        		// a title, and any old task of the attacker's is replaced by the
                        		// one scheduled next.
                        		if (Stop.containsKey(defender.getName())){
                        			Bukkit.getScheduler().cancelTask(Stop.get(defender.getName()));
                        			Stop.remove(defender.getName());
                        		}
                        		if (Stop.containsKey(attacker.getName())){
                        			Bukkit.getScheduler().cancelTask(Stop.get(attacker.getName()));
                        			Stop.remove(attacker.getName());
                        		}
                        		// The new task reads the attacker's current title on each run. If
                        		// the title changes hands again, this task is cancelled and
                        		// replaced.
                        		int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                                    @Override
                					public void run(){
                                    	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(attacker.getName()) + ".effects" + ".potionlist")){
                							   	String[] phrase = oString.split("/");
                						    	String type = phrase[0];
                						    	int level = Integer.parseInt(phrase[1]);
                								int duration = Integer.parseInt(phrase[2]);					
                								attacker.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
                						      		}
                				      	}
                				}, 0L, 200L);
                        		Stop.put(attacker.getName(), taskID);
                        	}
                        }else if (!Titles.containsKey(defender.getName()) && Titles.containsKey(attacker.getName())){
                                // Here the victim gains the killer's title, and the killer's chat
                                // slot is reset to noformat or to an empty string.
                                if (getConfig().getString("pvpdynasty." + Titles.get(attacker.getName()) + ".getby")
                                		.equals("dieing")){
                                	if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
                                	chat.setPlayerPrefix(defender, getConfig().getString("pvpdynasty." + Titles.get(attacker.getName()) + ".format"));
                                	if (getConfig().getString("pvpdynasty.noformat") != null){
                            			chat.setPlayerPrefix(attacker, getConfig().getString("pvpdynasty.noformat"));}
                            		if (getConfig().getString("pvpdynasty.noformat") == null){
                            			chat.setPlayerPrefix(attacker, "");}
                            		}
                					if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
                					chat.setPlayerSuffix(defender, getConfig().getString("pvpdynasty." + Titles.get(attacker.getName()) + ".format"));
                					if (getConfig().getString("pvpdynasty.noformat") != null){
                            			chat.setPlayerSuffix(attacker, getConfig().getString("pvpdynasty.noformat"));}
                            		if (getConfig().getString("pvpdynasty.noformat") == null){
                            			chat.setPlayerSuffix(attacker, "");}
                                	}
                                	// Same order as above: copy the title to the defender before
                                	// removing the attacker's entry.
                                	Titles.put(defender.getName(), Titles.get(attacker.getName()));
                                	Titles.remove(attacker.getName());
                                	if (Stop.containsKey(defender.getName())){
                                		Bukkit.getScheduler().cancelTask(Stop.get(defender.getName()));
                                		Stop.remove(defender.getName());}
                                	if (Stop.containsKey(attacker.getName())){
                                		Bukkit.getScheduler().cancelTask(Stop.get(attacker.getName()));
                                		Stop.remove(attacker.getName());}
                                	int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                                        @Override
                    					public void run(){
                                    	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(defender.getName()) + ".effects" + ".potionlist")){
                    							   	String[] phrase = oString.split("/");
                    						    	String type = phrase[0];
                    						    	int level = Integer.parseInt(phrase[1]);
                    								int duration = Integer.parseInt(phrase[2]);					
                    								defender.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
                    						      		}
                    				    }
                    				}, 0L, 200L);
                            		Stop.put(defender.getName(), taskID);
                                }
                        }else if (Titles.containsKey(defender.getName()) && Titles.containsKey(attacker.getName())){
                        	if (getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".getby")
                        			.equals("killing") && getConfig().getString(
                        					"pvpdynasty." + Titles.get(attacker.getName()) + ".getby")
                        					.equals("killing")){
                        		// getInt gives 0 when a rank is missing. Example: defender's title
                        		// has rank 3 and attacker's has rank 1; since 3 > 1, the killer
                        		// takes the higher-ranked title and the victim gets the lower one.
                        		if (getConfig().getInt("pvpdynasty." + Titles.get(defender.getName()) + ".rank")
                        				> getConfig().getInt("pvpdynasty." + Titles.get(attacker.getName()) + ".rank")){
                        			if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
                        			// Each player gets the other's current format. Titles is still
                        			// unswapped at this point, so the defender gets the attacker's
                        			// format and the attacker gets the defender's.
                        			chat.setPlayerPrefix(defender, getConfig().getString("pvpdynasty."
                        								+ Titles.get(attacker.getName()) + ".format"));
                        			chat.setPlayerPrefix(attacker, getConfig().getString("pvpdynasty."
                        								+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
                        				chat.setPlayerSuffix(defender, getConfig().getString("pvpdynasty."
                        						+ Titles.get(attacker.getName()) + ".format"));
                        				chat.setPlayerSuffix(attacker, getConfig().getString("pvpdynasty."
                								+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			// Both old titles are copied out before either entry is
                        			// rewritten. For example, {A: duke, D: king} becomes {A: king,
                        			// D: duke}, and Transition is empty again afterwards.
                        			Transition.put(defender.getName(), Titles.get(defender.getName()));
                        			Transition.put(attacker.getName(), Titles.get(attacker.getName()));
                        			Titles.remove(defender.getName());
                        			Titles.remove(attacker.getName());
                        			Titles.put(attacker.getName(), Transition.get(defender.getName()));
                        			Titles.put(defender.getName(), Transition.get(attacker.getName()));
                        			Transition.remove(defender.getName());
                        			Transition.remove(attacker.getName());
                        			if (Stop.containsKey(defender.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(defender.getName()));
			                			Stop.remove(defender.getName());
			                		}
			                		if (Stop.containsKey(attacker.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(attacker.getName()));
			                			Stop.remove(attacker.getName());
			                		}
			                		// After a swap both players hold a title, so one task is
			                		// scheduled for each, and each task reads its own player's
			                		// entry.
			                		int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                                        @Override
                    					public void run(){
                                    	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(attacker.getName()) + ".effects" + ".potionlist")){
                    							   	String[] phrase = oString.split("/");
                    						    	String type = phrase[0];
                    						    	int level = Integer.parseInt(phrase[1]);
                    								int duration = Integer.parseInt(phrase[2]);					
                    								attacker.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
                    						      		}
                    				      	}
                    				}, 0L, 200L);
                            		Stop.put(attacker.getName(), taskID);
			                		int taskID2 = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			                            @Override
			        					public void run(){
			                        	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(defender.getName()) + ".effects" + ".potionlist")){
			        							   	String[] phrase = oString.split("/");
			        						    	String type = phrase[0];
			        						    	int level = Integer.parseInt(phrase[1]);
			        								int duration = Integer.parseInt(phrase[2]);					
			        								defender.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
			        						      		}
			        				    }
			        				}, 0L, 200L);
			                		Stop.put(defender.getName(), taskID2);
                        		}
                        	}else if (getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".getby")
                        			.equals("dieing") && getConfig().getString(
                        					"pvpdynasty." + Titles.get(attacker.getName()) + ".getby")
                        					.equals("dieing")){
                        		// With "dieing" titles the comparison is reversed. Example:
                        		// defender rank 1 and attacker rank 2; since 1 < 2, they swap, and
                        		// the victim gets the rank-2 title.
                        		if (getConfig().getInt("pvpdynasty." + Titles.get(defender.getName()) + ".rank")
                        				< getConfig().getInt("pvpdynasty." + Titles.get(attacker.getName()) + ".rank")){
                        			if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
	                        			chat.setPlayerPrefix(defender, getConfig().getString("pvpdynasty."
												+ Titles.get(attacker.getName()) + ".format"));
                        				chat.setPlayerPrefix(attacker, getConfig().getString("pvpdynasty."
												+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
                        				chat.setPlayerSuffix(defender, getConfig().getString("pvpdynasty."
												+ Titles.get(attacker.getName()) + ".format"));
                        				chat.setPlayerSuffix(attacker, getConfig().getString("pvpdynasty."
												+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			Transition.put(defender.getName(), Titles.get(defender.getName()));
                        			Transition.put(attacker.getName(), Titles.get(attacker.getName()));
                        			Titles.remove(defender.getName());
                        			Titles.remove(attacker.getName());
                        			Titles.put(attacker.getName(), Transition.get(defender.getName()));
                        			Titles.put(defender.getName(), Transition.get(attacker.getName()));
                        			Transition.remove(defender.getName());
                        			Transition.remove(attacker.getName());
                        			if (Stop.containsKey(defender.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(defender.getName()));
			                			Stop.remove(defender.getName());
			                		}
			                		if (Stop.containsKey(attacker.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(attacker.getName()));
			                			Stop.remove(attacker.getName());
			                		}
			                		int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                                        @Override
                    					public void run(){
                                    	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(attacker.getName()) + ".effects" + ".potionlist")){
                    							   	String[] phrase = oString.split("/");
                    						    	String type = phrase[0];
                    						    	int level = Integer.parseInt(phrase[1]);
                    								int duration = Integer.parseInt(phrase[2]);					
                    								attacker.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
                    						      		}
                    				      	}
                    				}, 0L, 200L);
                            		Stop.put(attacker.getName(), taskID);
			                		int taskID2 = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			                            @Override
			        					public void run(){
			                        	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(defender.getName()) + ".effects" + ".potionlist")){
			        							   	String[] phrase = oString.split("/");
			        						    	String type = phrase[0];
			        						    	int level = Integer.parseInt(phrase[1]);
			        								int duration = Integer.parseInt(phrase[2]);					
			        								defender.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
			        						      		}
			        				    }
			        				}, 0L, 200L);
			                		Stop.put(defender.getName(), taskID2);
                        			}
                        	}else if (getConfig().getString("pvpdynasty." + Titles.get(defender.getName()) + ".getby")
                        			.equals("killing") && getConfig().getString(
                        					"pvpdynasty." + Titles.get(attacker.getName()) + ".getby")
                        					.equals("dieing")){
                        			// Killer's "dieing" title against victim's "killing" title:
                        			// the swap happens without any rank check.
                        			if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
                        			chat.setPlayerPrefix(defender, getConfig().getString("pvpdynasty."
                        								+ Titles.get(attacker.getName()) + ".format"));
                        			chat.setPlayerPrefix(attacker, getConfig().getString("pvpdynasty."
                        								+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
                        				chat.setPlayerSuffix(defender, getConfig().getString("pvpdynasty."
																		+ Titles.get(attacker.getName()) + ".format"));
                        				chat.setPlayerSuffix(attacker, getConfig().getString("pvpdynasty."
																		+ Titles.get(defender.getName()) + ".format"));
                        			}
                        			// Same copy-out-then-rewrite swap as the other two cases, so
                        			// each ends up with the other's previous title.
                        			Transition.put(defender.getName(), Titles.get(defender.getName()));
                        			Transition.put(attacker.getName(), Titles.get(attacker.getName()));
                        			Titles.remove(defender.getName());
                        			Titles.remove(attacker.getName());
                        			Titles.put(attacker.getName(), Transition.get(defender.getName()));
                        			Titles.put(defender.getName(), Transition.get(attacker.getName()));
                        			Transition.remove(defender.getName());
                        			Transition.remove(attacker.getName());
                        			if (Stop.containsKey(defender.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(defender.getName()));
			                			Stop.remove(defender.getName());
			                		}
			                		if (Stop.containsKey(attacker.getName())){
			                			Bukkit.getScheduler().cancelTask(Stop.get(attacker.getName()));
			                			Stop.remove(attacker.getName());
			                		}
			                		int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                                        @Override
                    					public void run(){
                                    	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(attacker.getName()) + ".effects" + ".potionlist")){
                    							   	String[] phrase = oString.split("/");
                    						    	String type = phrase[0];
                    						    	int level = Integer.parseInt(phrase[1]);
                    								int duration = Integer.parseInt(phrase[2]);					
                    								attacker.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
                    						      		}
                    				      	}
                    				}, 0L, 200L);
                            		Stop.put(attacker.getName(), taskID);
			                		int taskID2 = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			                            @Override
			        					public void run(){
			                        	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(defender.getName()) + ".effects" + ".potionlist")){
			        							   	String[] phrase = oString.split("/");
			        						    	String type = phrase[0];
			        						    	int level = Integer.parseInt(phrase[1]);
			        								int duration = Integer.parseInt(phrase[2]);					
			        								defender.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
			        						      		}
			        				    }
			        				}, 0L, 200L);
			                		Stop.put(defender.getName(), taskID2);
                        		}
                		}
                }
        }
    }
	
	  @EventHandler
      public void onPlayerQuit(PlayerQuitEvent event) {
            // Only the effect task stops when a player leaves. Their Titles entry stays, so
            // onPlayerJoin can set the format again and start a new task.
            Player player = event.getPlayer();
    		if (Stop.containsKey(player.getName())){
    			Bukkit.getScheduler().cancelTask(Stop.get(player.getName()));
    			Stop.remove(player.getName());
    		}
		        
	  }
	  
	  @EventHandler
      public void onPlayerJoin(PlayerJoinEvent event) {
            final Player player = event.getPlayer();
    		// Both the chat format and the effect task are set up again from the stored title on
    		// every join. This covers titles loaded from disk and offline gives, which stored only
    		// the title.
    		if (Titles.containsKey(player.getName())){
    			if (getConfig().getString("pvpdynasty.type").equals("prefix")) {
				chat.setPlayerPrefix(player, getConfig().getString("pvpdynasty."
							+ Titles.get(player.getName()) + ".format"));    			}
    			if (getConfig().getString("pvpdynasty.type").equals("suffix")) {
    			 	chat.setPlayerSuffix(player, getConfig().getString("pvpdynasty."
    					+ Titles.get(player.getName()) + ".format"));}
    			// Clears any id still tracked for this name, so the player has a single running
    			// task.
    			if (Stop.containsKey(player.getName())){
	    			Bukkit.getScheduler().cancelTask(Stop.get(player.getName()));
	    			Stop.remove(player.getName());
    			}
    			// Same repeating effect task as in onCommand: every 200 ticks it reads the
    			// player's current title and applies that title's potion list.
    			int taskID = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
                    @Override
					public void run(){
                	   for(String oString : getConfig().getStringList("pvpdynasty." + Titles.get(player.getName()) + ".effects" + ".potionlist")){
						   	String[] phrase = oString.split("/");
					    	String type = phrase[0];
					    	int level = Integer.parseInt(phrase[1]);
							int duration = Integer.parseInt(phrase[2]);					
							player.addPotionEffect(new PotionEffect(PotionEffectType.getByName(type), duration, level), true);
					      		}
				      	}
				}, 0L, 200L);
        		Stop.put(player.getName(), taskID);
    		}
    		// Applies a pending offline removal. The stored type, not the current config type,
    		// decides which chat slot is cleared. The entry is removed first, so it takes effect
    		// only once.
    		if (Removed.containsKey(player.getName())){
    			String removedType = Removed.get(player.getName());
    			Removed.remove(player.getName());
    			// Cancels any effect task still tracked for the name, so a removed title stops
    			// giving potion effects.
    			if (Stop.get(player.getName()) != null){
	    			Bukkit.getScheduler().cancelTask(Stop.get(player.getName()));
	    			Stop.remove(player.getName());
    			}
    			if (removedType.equals("prefix")){
    				if (getConfig().getString("pvpdynasty.noformat") != null){
    					chat.setPlayerPrefix(player, getConfig().getString("pvpdynasty.noformat"));}
    				if (getConfig().getString("pvpdynasty.noformat") == null){
    						chat.setPlayerPrefix(player, "");}
    			}
    			if (removedType.equals("suffix")){
    				if (getConfig().getString("pvpdynasty.noformat") != null){
    					chat.setPlayerSuffix(player, getConfig().getString("pvpdynasty.noformat"));}
    				if (getConfig().getString("pvpdynasty.noformat") == null){
    						chat.setPlayerSuffix(player, "");}
    			}
    		}
	}
	  
	  
}
