#!/usr/bin/perl
# Stand-in for the daemon's own script bin/scripts/osminicollect.pl (the OS part of a telemetry
# mini collection), written for this project; it gathers no OS data. The Java code runs it as
# `<perl> <home>/bin/scripts/osminicollect.pl [-disks a,b] [-memory] [-cpu] -collectiondir <dir>
# -hostname <host> -minutes <n> -lines <n>`. It appends its arguments to
# <home>/stubdata/osminicollect.pl.calls and writes them to <dir>/osminicollect_<host>.txt.
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);

my $home = dirname(dirname(dirname(abs_path($0))));
mkdir "$home/stubdata";
open(my $calls, '>>', "$home/stubdata/osminicollect.pl.calls") or die "cannot record the call: $!";
print $calls join(' ', @ARGV), "\n";
close $calls;

my %opt;
for (my $i = 0; $i < @ARGV; $i++) {
    my $name = $ARGV[$i];
    $opt{$name} = ($i + 1 < @ARGV && $ARGV[$i + 1] !~ /^-[a-z]/) ? $ARGV[++$i] : 1;
}
die "osminicollect.pl stand-in: no -collectiondir\n" unless $opt{'-collectiondir'};
my $host = $opt{'-hostname'} || 'unknown';
open(my $out, '>', "$opt{'-collectiondir'}/osminicollect_$host.txt") or die "cannot write: $!";
print $out join(' ', @ARGV), "\n";
close $out;
