// Stand-in for two media player types that DatabaseHandler only names.
package s0

class i_2

class a_2
